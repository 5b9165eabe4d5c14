package app.vigila.conductor

/**
 * Resultado del detector para un cuadro: solo los puntos de la cara (NUNCA la imagen),
 * los gestos y la matriz de transformación.
 */
class Medidas(
    val tiempoMs: Long,
    val puntos: List<FloatArray>,
    val gestos: Map<String, Float>,
    val matriz: FloatArray?
)
