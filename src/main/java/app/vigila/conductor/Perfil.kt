/*
 * Stores a learned driver profile as JSON and reads it back. json writes every field plus the
 * version from Motor.PERFIL_V. de returns null for null text, a different version or any parse
 * error, so callers fall back to general thresholds.
 */
package app.vigila.conductor

import org.json.JSONObject

/** Perfil de un conductor, guardado como JSON (versión 2). */
data class Perfil(
    val t: Long,
    val rc: Double,
    val dParp: Double?,
    val dParpAbajo: Double?,
    val dMar: Double,
    val dJaw: Double?,
    val rJr: Double,
    val luz: Double?,
    val dPitchAbajo: Double,
    val yawEspejo: Double,
    val okOjos: Boolean,
    val okBostezo: Boolean
) {
    /**
     * Putting a null value removes the key in org.json, so absent deltas are simply omitted.
     */
    fun json(): String = JSONObject().apply {
        put("v", Motor.PERFIL_V); put("t", t); put("rc", rc)
        put("dParp", dParp); put("dParpAbajo", dParpAbajo); put("dMar", dMar)
        put("dJaw", dJaw); put("rJr", rJr); put("luz", luz)
        put("dPitchAbajo", dPitchAbajo); put("yawEspejo", yawEspejo)
        put("okOjos", okOjos); put("okBostezo", okBostezo)
    }.toString()

    companion object {
        fun de(s: String?): Perfil? = try {
            if (s == null) null else {
                val o = JSONObject(s)
                // optInt yields 0 when "v" is missing, so unversioned profiles are rejected.
                if (o.optInt("v") != Motor.PERFIL_V) null else Perfil(
                    o.getLong("t"), o.getDouble("rc"), o.nullableDouble("dParp"),
                    o.nullableDouble("dParpAbajo"), o.getDouble("dMar"), o.nullableDouble("dJaw"),
                    o.getDouble("rJr"), o.nullableDouble("luz"), o.getDouble("dPitchAbajo"),
                    o.getDouble("yawEspejo"), o.getBoolean("okOjos"), o.getBoolean("okBostezo")
                )
            }
        } catch (e: Exception) { null }

        // Treats both a missing key and an explicit JSON null as null.
        private fun JSONObject.nullableDouble(k: String): Double? =
            if (isNull(k) || !has(k)) null else getDouble(k)
    }
}
