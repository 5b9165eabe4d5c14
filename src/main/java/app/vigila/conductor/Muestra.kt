package app.vigila.conductor

/**
 * Las medidas de un instante: e, mo, pitch, yaw, jr, parp, jaw, miraAbajo, luz.
 * Los campos que faltan valen null.
 */
data class Muestra(
    val e: Double,
    val mo: Double,
    val pitch: Double,
    val yaw: Double,
    val jr: Double,
    val parp: Double?,
    val jaw: Double?,
    val miraAbajo: Double?,
    val luz: Double?
) {
    /** Un campo por su nombre; null si el nombre no existe. */
    fun v(k: String): Double? = when (k) {
        "e" -> e
        "mo" -> mo
        "pitch" -> pitch
        "yaw" -> yaw
        "jr" -> jr
        "parp" -> parp
        "jaw" -> jaw
        "miraAbajo" -> miraAbajo
        "luz" -> luz
        else -> null
    }

    companion object {
        /**
         * Same names as the branches of v(). A new field must be added to both, or v() returns
         * null for it.
         */
        val CAMPOS = listOf("e", "mo", "pitch", "yaw", "jr", "parp", "jaw", "miraAbajo", "luz")
    }
}
