package app.vigila.conductor

/**
 * Snapshot de datos calculados a partir de un frame.
 */
data class Info(
    val e: Double,
    val r: Double,
    val mo: Double,
    val pd: Double?,
    val yd: Double?,
    val parp: Double?,
    val jaw: Double?,
    val jr: Double,
    val miraAbajo: Double?,
    val abajo: Double?,
)
