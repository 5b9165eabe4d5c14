package app.vigila.conductor

import kotlin.math.floor
import kotlin.math.min

private const val DEG = 180.0 / Math.PI

/** Percentile q (0..1) d'une liste, par tri. */
fun pctl(a: List<Double>, q: Double): Double {
    val s = a.sorted()
    // Index is floor(q·size), capped at the last element; size 4 with q 0.5 picks s[2]. An empty
    // list throws.
    return s[min(s.size - 1, floor(q * s.size).toInt())]
}

fun mediana(a: List<Double>?): Double? = if (a.isNullOrEmpty()) null else pctl(a, 0.5)

fun fmtT(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
           else "$m:${sec.toString().padStart(2, '0')}"
}

fun f2(x: Double?): String = if (x == null) "—" else "%.2f".format(x)

/** Normalise un angle dans [-180, 180) par enveloppe circulaire. */
fun envolver(x: Double): Double {
    var r = x % 360.0
    // Kotlin's % keeps the dividend's sign, so adding 540 makes the value non-negative: -190
    // becomes 350, then 170.
    r = (r + 540.0) % 360.0
    return r - 180.0
}
