package app.vigila.conductor

import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Estado limpio: los objetos guardan lo del test anterior (un solo class loader). */
fun limpiar() {
    val app = RuntimeEnvironment.getApplication()
    Almacen.iniciar(app)
    val f = Almacen::class.java.getDeclaredField("prefs").apply { isAccessible = true }
    (f.get(Almacen) as android.content.SharedPreferences).edit().clear().commit()
    Almacen.cola = JSONArray()
    Estado.publicar(Vista())
    Estado.imagen(null)
    VigilaService.instancia = null
    Red.alRechazarTelefono = null
    System.clearProperty("vigila.panel")
}

/** Deja correr el hilo principal hasta que se cumpla la condición (o falla pasados `ms`). */
fun esperar(que: String = "la condición", ms: Long = 10_000, cond: () -> Boolean) {
    val hasta = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > hasta) throw AssertionError("No se cumplió: $que")
        Thread.sleep(20)
    }
}

/** El panel de prueba (stubs/panel) en un puerto libre de loopback; `vigila.panel` apunta a él. */
class PanelPrueba(smsSegundos: Int = 600) : AutoCloseable {
    private val proc = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/panel/Panel.java",
        "stubs/panel/vehiculos.txt", "0", smsSegundos.toString()
    ).redirectErrorStream(true).start()
    val lineas = CopyOnWriteArrayList<String>()
    val url: String

    init {
        val lector = proc.inputStream.bufferedReader()
        val primera = lector.readLine() ?: error("el panel no arrancó")
        url = Regex("http://[0-9.:]+").find(primera)?.value ?: error(primera)
        Thread { runCatching { lector.forEachLine { lineas += it; println("panel: $it") } } }.apply { isDaemon = true }.start()
        System.setProperty("vigila.panel", url)
    }

    /** Espera una línea impresa por el panel que contenga el texto. */
    fun linea(texto: String, ms: Long = 10_000): String {
        esperar("el panel imprima «$texto»", ms) { lineas.any { texto in it } }
        return lineas.first { texto in it }
    }

    /** Otro teléfono pide el vehículo antes que éste: el panel se lo da a él. */
    fun otroTelefono(token: String) {
        val c = java.net.URL("$url/api/vinculo").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("{\"t\":\"$token\",\"disp\":\"otro-telefono\"}".toByteArray()) }
        check(c.responseCode == 200)
    }

    override fun close() { proc.destroy(); proc.waitFor() }

    companion object {
        const val KLT = "tkKLT308q7Mx9pL4"       // activo, dos supervisores, dos celulares
        const val WPN = "tkWPN512b3Vc81Qz"       // pausado, sin celulares
        const val BTR = "tkBTR947h4Kq6sT2"       // sin supervisores ni conductor
        fun enlace(token: String) = "https://vigila.app/v/$token"
    }
}

/** Registra los tonos que se encienden y apagan (la sombra de Robolectric no registra stopTone). */
@org.robolectric.annotation.Implements(android.media.ToneGenerator::class)
class SombraTono {
    @org.robolectric.annotation.Implementation
    protected fun startTone(tipo: Int, ms: Int): Boolean { tonos += tipo to ms; return true }

    @org.robolectric.annotation.Implementation
    protected fun stopTone() { paradas++ }

    companion object {
        val tonos = CopyOnWriteArrayList<Pair<Int, Int>>()
        @Volatile var paradas = 0
        fun reiniciar() { tonos.clear(); paradas = 0 }
    }
}

/** La voz de la app queda lista, como cuando el motor de voz del teléfono contesta. */
fun vozLista(): org.robolectric.shadows.ShadowTextToSpeech {
    esperar("una voz creada") { org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val s = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
    s.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
    return s
}

/** Título y lista de opciones del último diálogo (AlertDialog de AppCompat). */
fun titulo(d: androidx.appcompat.app.AlertDialog): String =
    d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun opciones(d: androidx.appcompat.app.AlertDialog): List<String> =
    (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

fun ultimoDialogo() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** El primer campo de texto dentro de un diálogo. */
fun campo(d: android.app.Dialog): android.widget.EditText {
    fun buscar(v: android.view.View): android.widget.EditText? = when (v) {
        is android.widget.EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscar(v.getChildAt(it)) }
        else -> null
    }
    return buscar(d.window!!.decorView)!!
}

/** Puntos de una cara (478, como MediaPipe): ojos abiertos (EAR 0.3) o cerrados (0.03), y la boca (MAR). */
fun cara(abiertos: Boolean = true, boca: Double = 0.1): List<FloatArray> {
    val p = List(478) { floatArrayOf(0.5f, 0.5f, 0f) }
    val v = if (abiertos) 0.015f else 0.0015f
    for ((ojo, x0) in listOf(Geo.R_EYE to 0.35f, Geo.L_EYE to 0.55f)) {
        p[ojo[0]][0] = x0; p[ojo[3]][0] = x0 + 0.1f
        for ((a, b) in listOf(ojo[1] to ojo[5], ojo[2] to ojo[4])) { p[a][1] = 0.4f - v; p[b][1] = 0.4f + v }
    }
    p[13][1] = (0.7 - boca * 0.05).toFloat(); p[14][1] = (0.7 + boca * 0.05).toFloat()
    p[61][0] = 0.45f; p[291][0] = 0.55f
    p[1][1] = 0.55f; p[152][1] = 0.8f
    return p
}

/** Matriz de la cabeza con esos grados arriba/abajo (pitch) y a los lados (yaw). */
fun matriz(pitch: Double, yaw: Double): FloatArray = FloatArray(16).also {
    val p = Math.toRadians(pitch); val y = Math.toRadians(yaw)
    it[2] = (-Math.sin(y)).toFloat(); it[6] = (Math.cos(y) * Math.sin(p)).toFloat(); it[10] = (Math.cos(y) * Math.cos(p)).toFloat()
}

/** Lo que hace el conductor en cada paso de la guía: mira al frente, cierra los ojos, bosteza, mira abajo, a la izquierda y a la derecha. */
val pasosGuia: List<Triple<List<FloatArray>, FloatArray?, Map<String, Float>>> = run {
    val abiertos = mapOf("eyeBlinkLeft" to 0.05f, "eyeBlinkRight" to 0.05f, "jawOpen" to 0.05f)
    val cerrados = mapOf("eyeBlinkLeft" to 0.9f, "eyeBlinkRight" to 0.9f, "jawOpen" to 0.05f)
    listOf(Triple(cara(), null, abiertos), Triple(cara(false), null, cerrados), Triple(cara(boca = 0.8), null, abiertos),
        Triple(cara(), matriz(25.0, 0.0), abiertos), Triple(cara(), matriz(0.0, -40.0), abiertos),
        Triple(cara(), matriz(0.0, 40.0), abiertos))
}
