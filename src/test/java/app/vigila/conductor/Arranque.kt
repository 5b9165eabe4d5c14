package app.vigila.conductor

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Arranca la app como Android: `mvn test -Dtest=Arranque [-Dvigila.panel=URL] [-Dvigila.enlace=LINK]`.
 * Hace solo lo que Robolectric no hace (iniciar ML Kit) e imprime lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        MlKitContext.initializeIfNeeded(app)
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        System.getProperty("vigila.enlace")?.let { i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // Las respuestas del panel llegan por la red, fuera del hilo principal.
        val hasta = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < hasta) { esperar { true }; Thread.sleep(100) }
        println("──── Vigila ────")
        imprimir(a.window.decorView)
    }

    private fun imprimir(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is ViewGroup -> (0 until v.childCount).forEach { imprimir(v.getChildAt(it)) }
            is EditText -> println("[${v.text.ifEmpty { v.hint ?: "" }}]${if (v.isEnabled) "" else " (fijo)"}")
            is CheckBox -> println("${if (v.isChecked) "☑" else "☐"} ${v.text}")
            is android.widget.Button -> println("(${v.text})${if (v.isEnabled) "" else " (inactivo)"}")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
        }
    }
}
