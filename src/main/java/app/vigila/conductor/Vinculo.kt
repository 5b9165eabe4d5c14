/*
 * Builds a Vinculo from a JSON object, mostly with org.json opt* reads, so missing placa or
 * conductor give empty strings.
 */
package app.vigila.conductor

import org.json.JSONObject

/** Un vinculo "CONDUCTOR - PLACA - SUPERVISOR(ES)". */
data class Vinculo(
    val placa: String,
    val conductor: String,
    val supervisores: List<String>,
    val activo: Boolean,
    val marca: String?,
    val color: String?
) {
    companion object {
        fun de(j: JSONObject): Vinculo {
            val sups = j.optJSONArray("supervisores")
            // A missing supervisores array counts as length zero and yields an empty list, and
            // getJSONArray then runs only for indexes inside an existing array.
            val lista = (0 until (sups?.length() ?: 0)).map { j.getJSONArray("supervisores")
                .getJSONObject(it).optString("nombre") }
            val marca = j.optJSONObject("marca")
            // activo defaults to true when absent, and a blank or missing brand name or color
            // becomes null.
            return Vinculo(
                placa = j.optString("placa"),
                conductor = j.optString("conductor"),
                supervisores = lista,
                activo = j.optBoolean("activo", true),
                marca = marca?.optString("nombre")?.takeIf { it.isNotBlank() },
                color = marca?.optString("color")?.takeIf { it.isNotBlank() }
            )
        }
    }
}
