/*
 * Requests a code for the plate, returning any thrown exception as a failed Result.
 */
package app.vigila.conductor

import org.json.JSONObject

suspend fun MainActivity.pedirCodigoPlacaRequest(placa: String): Result<Pair<Int, JSONObject>> =
    runCatching { Red.pedirCodigoPlaca(placa) }
