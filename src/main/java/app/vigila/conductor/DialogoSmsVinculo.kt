/*
 * Confirms the typed code on the IO dispatcher, then handles the status code. On 200 it stores the
 * returned link; on 400 it reopens the SMS dialog; other statuses show a notice.
 */
package app.vigila.conductor

import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.dialogoSmsVinculo(placaTxt: String, celular: String, campo: EditText) {
    val (codigo, vehiculo) = withContext(Dispatchers.IO) {
        confirmarCodigoPlacaRequest(campo)
    }.getOrNull() ?: (null to null)
    when (codigo) {
        200 -> {
            // The returned link is stored before the view is redrawn, so the notice reads its
            // plate. A null link leaves the plate blank.
            vinculo = vehiculo
            mostrarVinculo()
            aviso("✅ Teléfono vinculado al vehículo ${vinculo?.placa ?: ""}")
        }
        400 -> {
            aviso("Código incorrecto. Revísalo e intenta de nuevo.")
            // A wrong code reopens the SMS dialog with the same plate and number so the user can
            // retry.
            dialogoSms(placaTxt, celular)
        }
        410 -> aviso("El código venció. Vuelve a escribir tu placa para recibir uno nuevo.")
        429 -> aviso("Demasiados intentos. Vuelve a escribir tu placa para recibir un código nuevo.")
        else -> aviso("Sin conexión. Intenta de nuevo cuando tengas señal.")
    }
}
