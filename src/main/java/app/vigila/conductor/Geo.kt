package app.vigila.conductor

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Cálculos geométricos sobre los puntos faciales detectados.
 *
 * Todas las funciones reciben `p`: una lista de puntos (x, y, z).
 * `w` y `h` escalan las coordenadas x (y z) e y respectivamente.
 */
object Geo {
    // Índices de landmarks de cada ojo: 0 y 3 extremos horizontales, (1,5) y (2,4) pares verticales.
    val R_EYE = intArrayOf(33, 160, 158, 133, 153, 144)
    val L_EYE = intArrayOf(362, 385, 387, 263, 373, 380)

    private fun distance2d(
        p: List<FloatArray>,
        a: Int,
        b: Int,
        w: Double,
        h: Double,
    ): Double =
        hypot((p[a][0] - p[b][0]) * w, (p[a][1] - p[b][1]) * h)

    private fun distance3d(
        p: List<FloatArray>,
        a: Int,
        b: Int,
        w: Double,
        h: Double,
    ): Double {
        val dx = (p[a][0] - p[b][0]) * w
        val dy = (p[a][1] - p[b][1]) * h
        // z is scaled by w, like x, not by h.
        val dz = (p[a][2] - p[b][2]) * w
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** Eye Aspect Ratio de un ojo (6 puntos, vertical1, vertical2, horizontal). */
    fun ear(
        p: List<FloatArray>,
        e: IntArray,
        w: Double,
        h: Double,
    ): Double {
        val v = distance2d(p, e[1], e[5], w, h) + distance2d(p, e[2], e[4], w, h)
        // Doubled so the two vertical distances are averaged: verticals 4 and 6 over horizontal 20
        // give 10 / 40 = 0.25.
        val hz = 2.0 * distance2d(p, e[0], e[3], w, h)
        return v / nonZero(hz)
    }

    /** Mouth Aspect Ratio: distancia 13-14 sobre la distancia 61-291. */
    fun mar(
        p: List<FloatArray>,
        w: Double,
        h: Double,
    ): Double {
        return distance2d(p, 13, 14, w, h) / nonZero(distance2d(p, 61, 291, w, h))
    }

    /**
     * Ratio de apertura mandibular: distancia 3D entre los puntos 1 y 152 sobre
     * la distancia 3D entre los puntos 33 y 263.
     */
    fun mandibula(
        p: List<FloatArray>,
        w: Double,
        h: Double,
    ): Double {
        return distance3d(p, 1, 152, w, h) / nonZero(distance3d(p, 33, 263, w, h))
    }

    /**
     * Orientación aproximada de la cabeza (grados) a partir de una matriz: (pitch, yaw), el giro
     * sobre el eje horizontal (cabeceo) y sobre el vertical (a los lados).
     * Devuelve (0, 0) si la matriz falta o tiene menos de 11 valores.
     */
    fun angulos(m: FloatArray?): Pair<Double, Double> {
        // m[10] is the highest index read, so 11 values are required.
        if (m == null || m.size < 11) return 0.0 to 0.0
        val pitch = atan2(m[6].toDouble(), m[10].toDouble())
        // The hypot denominator is never negative, so yaw stays within ±90 degrees.
        val yaw = atan2(-m[2].toDouble(), hypot(m[6].toDouble(), m[10].toDouble()))
        // Radianes a grados
        return pitch * DEG to yaw * DEG
    }

    /**
     * Only an exact zero is replaced, so coincident points give a very large ratio instead of
     * infinity or NaN.
     */
    private fun nonZero(x: Double): Double = if (x == 0.0) 1e-6 else x
}
