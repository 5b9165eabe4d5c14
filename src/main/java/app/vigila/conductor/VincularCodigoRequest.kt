/*
 * Links using the given code, returning any thrown exception as a failed Result.
 */
package app.vigila.conductor

suspend fun MainActivity.vincularCodigoRequest(codigo: String): Result<Vinculo?> =
    runCatching { Red.vincularCodigo(codigo) }
