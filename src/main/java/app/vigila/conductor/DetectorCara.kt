/*
 * Runs a MediaPipe face landmarker in live-stream mode on the CPU: analizar submits timestamped
 * bitmaps, results arrive asynchronously through the listener, are turned into Medidas by
 * convertir and passed to alResultado, while model errors go to alError. The model is built at
 * construction and released by cerrar.
 */
package app.vigila.conductor

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

// Cara (MediaPipe FaceLandmarker -> blendshapes + pose).
class DetectorCara(contexto: Context,
                   private val alResultado: (Medidas) -> Unit,
                   private val alError: (String) -> Unit) {

    // El delegado queda en CPU.
    private val modelo: FaceLandmarker = FaceLandmarker.createFromOptions(contexto, opciones(Delegate.CPU))

    /**
     * Tracks at most one face and requests blendshapes and transformation matrices, which
     * convertir reads; the model file is loaded from the app assets.
     */
    private fun opciones(delegado: Delegate): FaceLandmarker.FaceLandmarkerOptions {
        return FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").setDelegate(delegado).build())
            .setRunningMode(RunningMode.LIVE_STREAM).setNumFaces(1)
            .setOutputFaceBlendshapes(true).setOutputFacialTransformationMatrixes(true)
            .setResultListener { r, _ -> alResultado(convertir(r)) }
            .setErrorListener { e -> alError(e.message ?: "error del modelo") }
            .build()
    }

    fun analizar(imagen: Bitmap, tiempoMs: Long) {
        // Live-stream mode runs asynchronously, and MediaPipe requires timestamps that increase
        // monotonically between calls.
        modelo.detectAsync(BitmapImageBuilder(imagen).build(), tiempoMs)
    }

    fun cerrar() = modelo.close()

    private fun convertir(r: FaceLandmarkerResult): Medidas {
        // With no face, landmarks and blendshapes are empty and the matrix is null, but the
        // timestamp is kept.
        if (r.faceLandmarks().isEmpty()) {
            return Medidas(r.timestampMs(), emptyList(), emptyMap(), null)
        }
        val blend = r.faceBlendshapes().orElse(null)?.firstOrNull()
            ?.associate { it.categoryName() to it.score() } ?: emptyMap()
        return Medidas(
            r.timestampMs(),
            r.faceLandmarks()[0].map { floatArrayOf(it.x(), it.y(), it.z()) },
            blend,
            r.facialTransformationMatrixes().orElse(null)?.firstOrNull()
        )
    }
}
