package app.vigila.conductor

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Estado observable (in-memory) que alimenta la pantalla.
object Estado {
    private val _vista = MutableStateFlow(Vista())
    val vista: StateFlow<Vista> = _vista
    /**
     * StateFlow ignores a value equal to the current one, so republishing an equal Vista or the
     * same Bitmap notifies nobody.
     */
    fun publicar(v: Vista) { _vista.value = v }

    /**
     * It is volatile because it is read and written from different threads.
     */
    @Volatile var pantallaVisible = false

    // última imagen publicada (null = ninguna)
    private val _imagen = MutableStateFlow<Bitmap?>(null)
    val imagen: StateFlow<Bitmap?> = _imagen
    fun imagen(b: Bitmap?) { _imagen.value = b }
}
