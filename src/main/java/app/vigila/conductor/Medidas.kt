package app.vigila.conductor

/**
 * Résumé d'une fenêtre de trame : uniquement les points de landmarks (JAMAIS d'image)
 * + gestes moyens + matrice de transformation moyenne.
 */
class Medidas(
    val tiempoMs: Long,
    val puntos: List<FloatArray>,
    val gestos: Map<String, Float>,
    val matriz: FloatArray?
)
