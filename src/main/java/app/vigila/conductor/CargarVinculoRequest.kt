/*
 * Fetches a Vinculo by key, returning any thrown exception as a failed Result.
 */
package app.vigila.conductor

suspend fun MainActivity.cargarVinculoRequest(clave: String): Result<Vinculo> =
    runCatching { Red.cargarVinculo(clave) }
