/*
 * Immutable record of five measurements plus two optional, nullable ones.
 */
package app.vigila.conductor

data class Base(val ear: Double, val mar: Double, val pitch: Double, val yaw: Double, val jr: Double,
                val parp: Double?, val jaw: Double?)
