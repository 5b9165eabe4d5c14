/*
 * Opens MainActivity under Robolectric with the panel address pointing at a loopback port, then
 * checks what the screen shows and does using stored values alone: saved fields, trial days,
 * calibration text, the alarm test, the sensor toggle, and copying and sharing the report. Each
 * test first resets the shared singletons through limpiar, then sets Almacen values, then opens
 * the activity with abrir, because the screen reads storage when it is created. SombraTono stands
 * in for ToneGenerator so that tones and stops can be counted.
 */
package app.vigila.conductor

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** La pantalla sin panel (J1, J9–J14): el panel no contesta (puerto cerrado). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraTono::class])
class PantallaTest {
    /**
     * Holds the controller of the most recently opened activity; a reads through it, so after a
     * reopen it always means the current screen.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()
    private fun txt(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun clic(id: Int) = a.findViewById<View>(id).performClick()
    /**
     * One day in milliseconds.
     */
    private val dia = 86_400_000L

    @Before fun antes() {
        limpiar()
        // Has to come after limpiar, which clears vigila.panel.
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        // The tone records live in SombraTono's companion object and outlast each test, so they
        // are cleared here.
        SombraTono.reiniciar()
    }

    private fun abrir(): MainActivity {
        // setup() takes the activity through to resumed, and esperar with an always-true condition
        // idles the main looper once, so work posted during creation runs before any check.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar { true }
        return a
    }

    @Test fun abrirMuestraLoGuardado() {
        Almacen.conductor = "Carlos"; Almacen.placa = "KLT308"; Almacen.ultimoInforme = "INFORME X"
        abrir()
        assertEquals("Carlos", txt(R.id.conductor))
        assertEquals("KLT308", txt(R.id.placa))
        assertEquals("INFORME X", txt(R.id.informe))
        assertEquals("Vigila para Android · versión 0.6.0", txt(R.id.version))
        assertTrue(txt(R.id.vinculo).startsWith("Sin vehículo vinculado"))
        assertTrue(txt(R.id.perfil).startsWith("🎓 Sin calibrar"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.sensores).visibility)
        assertEquals("▶ Iniciar turno", txt(R.id.btnTurno))
    }

    @Test fun pruebaCuentaDiasYTermina() {
        abrir()
        val prueba = a.findViewById<TextView>(R.id.prueba)
        // With no pruebaHasta left by limpiar, the test expects a seven-day trial shown in green.
        assertTrue(prueba.text.toString(), "te quedan 7 días" in prueba.text)
        assertEquals(ContextCompat.getColor(a, R.color.verde), prueba.currentTextColor)
        // Each reopen first destroys the previous activity, since abrir replaces ctl.
        ctl.pause().stop().destroy()

        // One day minus a minute is expected to read as 1 día, so a partial day counts as a whole
        // one.
        Almacen.pruebaHasta = System.currentTimeMillis() + dia - 60_000
        abrir()
        assertTrue("te queda 1 día." in a.findViewById<TextView>(R.id.prueba).text)
        ctl.pause().stop().destroy()

        Almacen.pruebaHasta = System.currentTimeMillis() - 1000
        abrir()
        val fin = a.findViewById<TextView>(R.id.prueba)
        assertTrue(fin.text.startsWith("⏳ Tu prueba gratis terminó"))
        assertEquals(ContextCompat.getColor(a, R.color.amarillo), fin.currentTextColor)
        // Iniciar tras la prueba: el diálogo; "Seguir solo con la alarma" pide la cámara.
        clic(R.id.btnTurno)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Tu prueba gratis terminó", titulo(d))
        // The negative button of the expired-trial dialog is expected to carry on with the alarm
        // only and to ask for the camera permission.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        esperar { true }
        assertTrue(android.Manifest.permission.CAMERA in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun conPlanNoHayLineaDePrueba() {
        // A token together with an aprobado phone state is expected to hide the trial line, even
        // though pruebaHasta has passed.
        Almacen.token = PanelPrueba.KLT; Almacen.estadoTelefono = "aprobado"
        Almacen.pruebaHasta = System.currentTimeMillis() - 1000
        abrir()
        assertEquals(View.GONE, a.findViewById<View>(R.id.prueba).visibility)
    }

    @Test fun nombreDelConductorMuestraSuCalibracion() {
        Almacen.conductor = "Ana"
        // The profile is saved while the name is Ana, and then the name is cleared; the test
        // expects no calibration to show until the field holds Ana again.
        Almacen.perfil = Perfil(1_700_000_000_000, 0.4, 0.6, 0.2, 0.3, 0.5, 1.2, null, -20.0, 40.0, false, true)
        Almacen.conductor = ""
        abrir()
        assertTrue(txt(R.id.perfil).startsWith("🎓 Sin calibrar"))
        val campo = a.findViewById<EditText>(R.id.conductor)
        campo.requestFocus(); campo.setText("  Ana ")
        // Moving focus away from the name field is what stores it, trimmed.
        a.findViewById<EditText>(R.id.placa).requestFocus()
        assertEquals("Ana", Almacen.conductor)
        assertTrue(txt(R.id.perfil), txt(R.id.perfil).startsWith("🎓 Calibrado para Ana el "))
        assertTrue(txt(R.id.perfil).endsWith(" · ojos con valores generales"))
    }

    @Test fun recalibrarFueraDelTurno() {
        abrir()
        clic(R.id.btnCalibrar)
        assertTrue(Almacen.recalibrar)
        assertTrue(txt(R.id.perfil).startsWith("🎓 Al iniciar el turno te pediré"))
    }

    @Test fun probarLaAlarma() {
        abrir()
        clic(R.id.btnAlarma)
        // vozLista fires the voice init with SUCCESS, which releases any speech queued before the
        // engine was ready.
        val voz = vozLista()
        assertEquals("Así suena la alarma.", voz.lastSpokenText)
        // -1 is the duration that ToneGenerator.startTone(int) passes on, which means play until
        // stopped.
        assertEquals(listOf(android.media.ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK to -1), SombraTono.tonos)
        // The siren is expected to stop at exactly 1600 ms: 1599 ms gives no stop, and one more
        // millisecond gives one.
        ShadowLooper.idleMainLooper(1599, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(0, SombraTono.paradas)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, SombraTono.paradas)

        // Durante el turno no suena: solo un aviso.
        Estado.publicar(Vista(vigilando = true)); esperar { true }
        clic(R.id.btnAlarma)
        assertEquals("La alarma ya está lista durante el turno.", ShadowToast.getTextOfLatestToast())
        // Still one tone, so the press during the shift played nothing.
        assertEquals(1, SombraTono.tonos.size)
    }

    @Test fun detalleDeSensores() {
        abrir()
        val b = a.findViewById<Button>(R.id.btnSensores)
        b.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sensores).visibility)
        assertEquals("▾ Ocultar datos de los sensores", b.text)
        b.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.sensores).visibility)
        assertEquals("▸ Ver datos de los sensores", b.text)
    }

    @Test fun copiarYCompartirElInforme() {
        Almacen.ultimoInforme = "INFORME X"
        abrir()
        clic(R.id.btnCopiar)
        val clip = a.getSystemService(ClipboardManager::class.java)
        assertEquals("INFORME X", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast())
        clic(R.id.btnCompartir)
        // Sharing goes through a chooser, with the send intent carried inside EXTRA_INTENT.
        val elegir = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        @Suppress("DEPRECATION")
        val enviar = elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("INFORME X", enviar.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun trasLaPruebaElInformeQuedaBloqueado() {
        Almacen.pruebaHasta = System.currentTimeMillis() - 1000
        abrir()
        // A report published after the trial has ended is expected to show the locked notice; copy
        // then opens the trial dialog with a Cerrar button, and neither copy nor share reaches the
        // clipboard or another activity.
        Estado.publicar(Vista(informe = "INFORME Y")); esperar { true }
        assertTrue(txt(R.id.informe).startsWith("🔒 El informe del turno está disponible con un plan"))
        clic(R.id.btnCopiar)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Tu prueba gratis terminó", titulo(d))
        assertEquals("Cerrar", d.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertNull(a.getSystemService(ClipboardManager::class.java).primaryClip)
        clic(R.id.btnCompartir)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
