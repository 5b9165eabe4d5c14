/*
 * Requests a code for the plate on the IO dispatcher, then picks a reply from the returned status
 * code. A 200 opens the SMS dialog, and other statuses show a notice.
 */
package app.vigila.conductor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.dialogoPlacaRespuesta(placa: String) {
    val (codigo, cuerpo) = withContext(Dispatchers.IO) {
        pedirCodigoPlacaRequest(placa)
    }.getOrNull() ?: (null to null)
    when (codigo) {
        200 -> {
            // Joins the listed phone numbers with " o ", so two numbers give "A o B". A missing
            // array yields an empty string.
            val numeros = cuerpo?.optJSONArray("celulares")?.let { arr ->
                (0 until arr.length()).joinToString(" o ") { arr.getString(it) }
            } ?: ""
            dialogoSms(placa, numeros)
        }
        404 -> aviso("No encontramos la placa $placa. Revísala o usa el QR o el código de tu vehículo.")
        429 -> aviso("Demasiados intentos. Espera un rato y vuelve a intentar.")
        409 -> aviso(
            "Tu empresa todavía no registró tu celular para la placa $placa. " +
                "Usa el código QR o el código de 6 letras, o pídele que agregue tu celular."
        )
        else -> aviso(if (codigo == null) "Sin conexión. Intenta de nuevo cuando tengas señal." else "Esa placa no es válida.")
    }
}
