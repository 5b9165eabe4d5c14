/*
 * Immutable event record holding a timestamp, a type label and a text.
 */
package app.vigila.conductor

data class Ev(val t: Long, val type: String, val txt: String)
