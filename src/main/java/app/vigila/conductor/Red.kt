package app.vigila.conductor

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cliente del panel de la empresa. Las llamadas que devuelven algo bloquean (se llaman desde
 * Dispatchers.IO); las demás corren en un hilo propio, nunca en el principal.
 */
object Red {
    // Dirección del panel: la propiedad del sistema `vigila.panel`, o la del dominio de la app.
    private fun panel() = System.getProperty("vigila.panel") ?: "https://vigila.app"

    // Envíos en orden, uno a la vez, fuera del hilo principal.
    private val hilo = Executors.newSingleThreadExecutor()
    private val candado = Any()

    /** Lo corre el servicio cuando el panel rechaza este teléfono para el vehículo. */
    @Volatile var alRechazarTelefono: (() -> Unit)? = null

    // Placa a la que se pidió el último código por SMS (confirmarCodigoPlaca solo trae el código).
    @Volatile private var placaSms: String? = null

    /** Token de un enlace de vehículo (…/v/TOKEN), o null si el texto no trae uno. */
    fun tokenDe(url: String): String? =
        Regex("/v/([A-Za-z0-9_-]{8,64})").find(url)?.groupValues?.get(1)

    /** Avisa al panel qué teléfono es este; guarda el estado del teléfono y el fin de la prueba. */
    fun registrarDispositivo() = hilo.execute {
        runCatching {
            val (codigo, r) = pedir("/api/dispositivo", JSONObject().put("t", Almacen.token))
            if (codigo == 200) {
                if (r.has("telefono")) Almacen.estadoTelefono = r.optString("telefono")
                r.optLong("pruebaHasta").takeIf { it > 0 }?.let { Almacen.pruebaHasta = it }
            }
        }
    }

    fun encolar(j: JSONObject) = synchronized(candado) { Almacen.cola = Almacen.cola.put(j) }

    /** Manda la cola en orden; sin conexión, lo que falta queda guardado para la próxima vez. */
    fun vaciar() = hilo.execute {
        while (true) {
            val j = synchronized(candado) { Almacen.cola.optJSONObject(0) } ?: return@execute
            if (runCatching { enviar(j) }.isFailure) return@execute
            synchronized(candado) { Almacen.cola = Almacen.cola.apply { remove(0) } }
        }
    }

    /** Envío inmediato, fuera de la cola (posición, pulso); `alFallar` si no llegó. */
    fun directo(j: JSONObject, alFallar: (() -> Unit)? = null) = hilo.execute {
        if (runCatching { enviar(j) }.isFailure) alFallar?.invoke()
    }

    /** El vehículo del token; null si el panel lo rechaza. Sin conexión, lanza. */
    fun validarToken(token: String): Vinculo? {
        val (codigo, r) = pedir("/api/vinculo", JSONObject().put("t", token))
        return when (codigo) {
            200 -> guardar(r)
            401, 403, 404, 410 -> null
            else -> throw IOException("HTTP $codigo")
        }
    }

    fun cargarVinculo(token: String): Vinculo =
        validarToken(token) ?: throw IOException("El panel rechazó el enlace")

    /** Canjea el código corto; null si no existe. Un 429 lanza con "429" en el mensaje. */
    fun vincularCodigo(codigo: String): Vinculo? {
        val (c, r) = pedir("/api/codigo", JSONObject().put("codigo", codigo.trim().uppercase()))
        return when (c) {
            200 -> guardar(r)
            404 -> null
            else -> throw IOException("HTTP $c")
        }
    }

    /** Pide el SMS para la placa: código HTTP y cuerpo (con `celulares` si salió). */
    fun pedirCodigoPlaca(placa: String): Pair<Int, JSONObject> {
        val p = placa.trim().uppercase()
        placaSms = p
        return pedir("/api/placa", JSONObject().put("placa", p))
    }

    /** Confirma el código del SMS para la última placa pedida: código HTTP y vehículo si es 200. */
    fun confirmarCodigoPlaca(codigo: String): Pair<Int, Vinculo?> {
        val (c, r) = pedir("/api/placa/confirmar",
            JSONObject().put("placa", placaSms).put("codigo", codigo.trim()))
        return c to (if (c == 200) guardar(r) else null)
    }

    /** Un vehículo que contestó el panel: su token, el estado del teléfono y el vehículo quedan guardados. */
    private fun guardar(r: JSONObject): Vinculo {
        r.optString("token").takeIf { it.isNotBlank() }?.let { Almacen.token = it }
        Almacen.estadoTelefono = r.optString("telefono").ifBlank { null }
        Almacen.vinculo = r.toString()
        return Vinculo.de(r)
    }

    private fun enviar(j: JSONObject) {
        val (codigo, _) = pedir("/api/evento", j)
        // Otro teléfono tiene el vehículo: el panel no acepta sus avisos.
        if (codigo == 403) alRechazarTelefono?.invoke()
        if (codigo >= 500) throw IOException("HTTP $codigo")
    }

    private fun pedir(ruta: String, cuerpo: JSONObject): Pair<Int, JSONObject> {
        cuerpo.put("disp", Almacen.disp).put("modelo", Almacen.modelo)
        val c = URL(panel() + ruta).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            val codigo = c.responseCode
            val texto = (if (codigo < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return codigo to (runCatching { JSONObject(texto) }.getOrNull() ?: JSONObject())
        } finally { c.disconnect() }
    }
}
