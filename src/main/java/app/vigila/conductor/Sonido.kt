package app.vigila.conductor

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Voz (TextToSpeech) y tonos (sirena y pitido) del teléfono. */
class Sonido(c: Context) {
    // null = la voz aún no está lista; lo dicho antes espera aquí.
    @Volatile private var lista: Boolean? = null
    private val pendientes = mutableListOf<Pair<String, (() -> Unit)?>>()
    private val fines = java.util.concurrent.ConcurrentHashMap<String, () -> Unit>()
    private val n = java.util.concurrent.atomic.AtomicInteger()

    private val voz: TextToSpeech = TextToSpeech(c.applicationContext) { estado ->
        lista = estado == TextToSpeech.SUCCESS
        if (lista == true) voz.language = Locale("es", "CO")
        synchronized(pendientes) { pendientes.toList().also { pendientes.clear() } }
            .forEach { (t, f) -> decir(t, f) }
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) {}
            override fun onDone(id: String) { fines.remove(id)?.invoke() }
            @Deprecated("API 21") override fun onError(id: String) { fines.remove(id)?.invoke() }
            // Lo dicho después corta lo anterior (QUEUE_FLUSH); su fin corre igual.
            override fun onStop(id: String, interrumpido: Boolean) { fines.remove(id)?.invoke() }
        })
    }

    // La sirena y el pitido van por el canal de alarma, que suena aunque el timbre esté en silencio.
    private val tonoSirena = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 100) }.getOrNull()
    private val tonoPitido = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 80) }.getOrNull()

    /** Sin voz disponible, `fin` corre enseguida para que la guía no se quede esperando. */
    fun decir(texto: String, fin: (() -> Unit)? = null) {
        synchronized(pendientes) { if (lista == null) { pendientes += texto to fin; return } }
        if (lista != true) { fin?.invoke(); return }
        val id = "v${n.incrementAndGet()}"
        fin?.let { fines[id] = it }
        if (voz.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) fines.remove(id)?.invoke()
    }

    /** Sirena que se repite hasta apagarla. */
    fun sirena(on: Boolean) {
        if (on) tonoSirena?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK) else tonoSirena?.stopTone()
    }

    fun pitido() { tonoPitido?.startTone(ToneGenerator.TONE_PROP_BEEP, 200) }

    fun cerrar() {
        runCatching { voz.stop(); voz.shutdown() }
        tonoSirena?.release(); tonoPitido?.release()
    }
}
