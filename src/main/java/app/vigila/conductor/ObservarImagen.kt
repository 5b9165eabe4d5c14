/*
 * Shows each non-null frame from Estado.imagen and hides the no-camera placeholder. Null frames
 * change nothing.
 */
package app.vigila.conductor

import android.view.View

suspend fun MainActivity.observarImagen() {
        Estado.imagen.collect { bmp ->
            if (bmp != null) {
                camara.setImageBitmap(bmp)
                sinCamara.visibility = View.GONE
            }
        }
    }
