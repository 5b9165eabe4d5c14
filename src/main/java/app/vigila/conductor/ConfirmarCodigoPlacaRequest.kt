/*
 * Confirms the code typed in the field, returning any thrown exception as a failed Result.
 */
package app.vigila.conductor

import android.widget.EditText

suspend fun MainActivity.confirmarCodigoPlacaRequest(campo: EditText): Result<Pair<Int, Vinculo?>> =
    runCatching { Red.confirmarCodigoPlaca(campo.text.toString()) }
