package app.vigila.conductor

/**
 * Un moment de mesures : e, mo, pitch, yaw, jr, parp, jaw, miraAbajo, luz.
 * Les champs absents valent null.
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
    /** Accès à un champ par son nom ; null si le nom est inconnu. */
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
