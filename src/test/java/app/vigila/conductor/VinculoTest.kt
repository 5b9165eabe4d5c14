/*
 * Robolectric tests of linking the phone to a vehicle through MainActivity against a local
 * PanelPrueba. They cover opening a link, plate plus SMS code, short code, pasted link, QR scan
 * and unlinking. Most tests open the Vincular menu through opcion, type into the dialog and press
 * a button, then wait for a toast, a dialog title or the vehicle line. The SMS code is read from
 * the panel's log. Pointing the vigila.panel property at local port 9 produces the app's offline
 * messages.
 */
package app.vigila.conductor

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Vincular el teléfono con un vehículo (J1, J2–J8) contra el panel de prueba. */
@RunWith(RobolectricTestRunner::class)
class VinculoTest {
    /**
     * A new panel for each test; panels with other settings replace it inside a test.
     */
    private lateinit var panel: PanelPrueba
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * A getter, since abrir replaces ctl.
     */
    private val a get() = ctl.get()
    private fun txt(id: Int) = a.findViewById<TextView>(id).text.toString()

    @Before fun antes() { limpiar(); panel = PanelPrueba() }
    @After fun despues() { panel.close() }

    private fun abrir(enlace: String? = null) {
        val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A link arrives as ACTION_VIEW with that URI, as when a link is tapped.
        if (enlace != null) i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(enlace))
        ctl = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    private fun verVehiculo(placa: String) = esperar("el vehículo $placa") { txt(R.id.vinculo).startsWith("🔗 Vehículo $placa") }

    /**
     * Matches by prefix on the latest toast; loops call ShadowToast.reset so an earlier toast with
     * the same text is not matched.
     */
    private fun toast(texto: String) = esperar("el aviso «$texto»") { ShadowToast.getTextOfLatestToast()?.startsWith(texto) == true }

    /** Vincular → opción i del menú. */
    private fun opcion(i: Int): AlertDialog {
        // Opens the menu, clicks item i and lets the click be processed before fetching the dialog
        // it opened.
        a.findViewById<View>(R.id.btnVincular).performClick()
        val d = ultimoDialogo()
        d.listView.performItemClick(null, i, i.toLong())
        esperar { true }
        return ultimoDialogo()
    }

    private fun escribir(d: AlertDialog, texto: String, boton: Int = AlertDialog.BUTTON_POSITIVE) {
        // campo gives the dialog's text field.
        campo(d).setText(texto)
        d.getButton(boton).performClick()
    }

    /** El último código que el panel "texteó" a ese celular, y uno que no es. */
    private fun codigoSms(cel: String): String {
        panel.linea("SMS a $cel")
        // Takes the four digits after "código" in the panel's last log line for that number.
        return Regex("código (\\d{4})").find(panel.lineas.last { "SMS a $cel" in it })!!.groupValues[1]
    }
    /**
     * Always differs from the real code: "0000", or "1111" when the real code is "0000".
     */
    private fun otro(codigo: String) = if (codigo == "0000") "1111" else "0000"

    @Test fun abrirRegistraElTelefonoYMandaLaCola() {
        // A notice is queued before opening; opening registers the phone, which the panel logs
        // with the first 8 characters of the device id, and sends the queue.
        Red.encolar(org.json.JSONObject().put("t", PanelPrueba.KLT).put("tipo", "micro").put("txt", "Microsueño guardado"))
        abrir()
        panel.linea("teléfono ${Almacen.disp.take(8)}")
        panel.linea("evento KLT308 micro: Microsueño guardado")
        esperar("la cola vacía") { Almacen.cola.length() == 0 }
    }

    @Test fun enlaceAlAbrirMuestraElVehiculoYLaAutorizacion() {
        abrir(PanelPrueba.enlace(PanelPrueba.KLT))
        verVehiculo("KLT308")
        // The vehicle line lists every supervisor, and the title and button tint come from the
        // link's brand.
        assertEquals("🔗 Vehículo KLT308 · Las alertas llegan a: Ana Gómez, Luis Ruiz", txt(R.id.vinculo))
        assertEquals("🚛 Transportes Andinos", txt(R.id.titulo))
        assertEquals(0xFF1E40AF.toInt(), a.findViewById<View>(R.id.btnTurno).backgroundTintList!!.defaultColor)
        // The plate is filled from the link and locked.
        assertEquals("KLT308", txt(R.id.placa)); assertFalse(a.findViewById<View>(R.id.placa).isEnabled)
        assertEquals("Carlos Pérez", txt(R.id.conductor))
        assertTrue("a: Ana Gómez, Luis Ruiz. No se envía video" in txt(R.id.autorizaTxt))
        assertEquals(PanelPrueba.KLT, Almacen.token)
        // The vehicle JSON is kept so it can be shown offline later.
        assertEquals("vinculado", Almacen.estadoTelefono)
        assertEquals("KLT308", Vinculo.de(org.json.JSONObject(Almacen.vinculo!!)).placa)

        // J8: sin marcar la casilla el turno no empieza; al marcarla se oculta para este vínculo.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.autoriza).visibility)
        // Without the box checked, the shift does not start and no permission is requested.
        a.findViewById<View>(R.id.btnTurno).performClick()
        assertEquals("Antes de empezar, marca la casilla de autorización de los avisos.", txt(R.id.sinCamara))
        assertNull(shadowOf(a).lastRequestedPermission)
        // Checking the box hides it and records the authorization for this token.
        a.findViewById<CheckBox>(R.id.autorizaCk).isChecked = true
        assertEquals(View.GONE, a.findViewById<View>(R.id.autoriza).visibility)
        assertTrue(Almacen.autorizo(PanelPrueba.KLT))
    }

    @Test fun enlaceConLaAppAbiertaPausadoYPendiente() {
        abrir()
        // newIntent hands the link to the activity that is already open.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PanelPrueba.enlace(PanelPrueba.WPN))))
        verVehiculo("WPN512")
        assertTrue("\n⚠️ El servicio de avisos de tu empresa está pausado." in txt(R.id.vinculo))

        // Otro teléfono ya tiene el vehículo: este queda pendiente.
        panel.otroTelefono(PanelPrueba.BTR)
        // Another phone holds this vehicle, so it is shown with a pending warning, and the title
        // and tint switch to its brand.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PanelPrueba.enlace(PanelPrueba.BTR))))
        verVehiculo("BTR947")
        assertEquals("pendiente", Almacen.estadoTelefono)
        assertTrue(txt(R.id.vinculo).startsWith("🔗 Vehículo BTR947 · Aún no hay supervisores configurados."))
        assertTrue("\n📱 Este vehículo ya está vinculado a otro teléfono." in txt(R.id.vinculo))
        assertEquals("🚛 Flota Norte", txt(R.id.titulo))
        assertEquals(0xFFB91C1C.toInt(), a.findViewById<View>(R.id.btnTurno).backgroundTintList!!.defaultColor)
    }

    @Test fun enlaceRechazadoYSinConexion() {
        // An unknown token shows the invalid-link text and stores no token.
        abrir(PanelPrueba.enlace("tkNoExiste123456"))
        esperar("el aviso de enlace inválido") { txt(R.id.vinculo).startsWith("⚠️ Este enlace de vehículo ya no es válido") }
        assertNull(Almacen.token)
        // Closes the activity so the next abrir builds a new one.
        ctl.pause().stop().destroy()

        // Sin conexión: el token se queda y se ve el vehículo de la última vez, o el aviso.
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        // Offline with a cached vehicle: the cached line is shown.
        Almacen.token = PanelPrueba.KLT
        Almacen.vinculo = """{"placa":"KLT308","supervisores":[{"nombre":"Ana Gómez"}]}"""
        abrir()
        verVehiculo("KLT308")
        // Waits again after a sleep, so a late reply would have changed the text before the check.
        esperar { true }; Thread.sleep(300); esperar { true }
        assertEquals("🔗 Vehículo KLT308 · Las alertas llegan a: Ana Gómez", txt(R.id.vinculo))
        ctl.pause().stop().destroy()
        // Offline with no cache: the offline message is shown and the token is kept.
        Almacen.vinculo = null
        abrir()
        esperar("el aviso sin conexión") { txt(R.id.vinculo) == "Sin conexión: las alertas se enviarán cuando vuelva la señal." }
        assertEquals(PanelPrueba.KLT, Almacen.token)
    }

    @Test fun placaYCodigoPorSms() {
        abrir()
        // A lowercase plate is accepted.
        escribir(opcion(0), "klt308")
        esperar("el diálogo del SMS") { titulo(ultimoDialogo()) == "Código por SMS" }
        val sms = ultimoDialogo()
        // Both registered numbers are shown masked.
        assertTrue(sms.findViewById<TextView>(android.R.id.message)!!.text.contains("al celular 300****567 o 315****321."))
        val codigo = codigoSms("3001234567")
        // Un código equivocado vuelve a abrir el diálogo; el bueno vincula.
        escribir(sms, otro(codigo))
        // A wrong code opens a new dialog instance with the same title.
        toast("Código incorrecto. Revísalo e intenta de nuevo.")
        esperar("el diálogo otra vez") { ultimoDialogo() !== sms && titulo(ultimoDialogo()) == "Código por SMS" }
        escribir(ultimoDialogo(), codigo)
        toast("✅ Teléfono vinculado al vehículo KLT308")
        verVehiculo("KLT308")
        assertEquals(PanelPrueba.KLT, Almacen.token)

        // "Reenviar" vuelve a la placa.
        escribir(opcion(0), "KLT308")
        // The neutral button goes back to the plate dialog.
        esperar { titulo(ultimoDialogo()) == "Código por SMS" }
        ultimoDialogo().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        esperar { titulo(ultimoDialogo()) == "Tu placa" }
    }

    @Test fun placaConCadaRespuestaDelPanel() {
        abrir()
        // An unknown plate and a plate without a registered phone each get their own message.
        escribir(opcion(0), "ZZZ999"); toast("No encontramos la placa ZZZ999.")
        escribir(opcion(0), "WPN512"); toast("Tu empresa todavía no registró tu celular para la placa WPN512.")
        // Tres códigos equivocados y el cuarto intento ya no se acepta.
        escribir(opcion(0), "KLT308")
        // The first three wrong codes say incorrect; the fourth sends the user back to the plate.
        // Each round waits for a new empty dialog and reads the latest code.
        repeat(4) { n ->
            esperar { titulo(ultimoDialogo()) == "Código por SMS" && campo(ultimoDialogo()).text.isEmpty() }
            val d = ultimoDialogo()
            ShadowToast.reset()
            escribir(d, otro(codigoSms("3001234567")))
            if (n < 3) toast("Código incorrecto.")
        }
        toast("Demasiados intentos. Vuelve a escribir tu placa")
        // Five plate requests in total still reach the code dialog; the sixth is refused with a
        // wait message.
        repeat(4) { escribir(opcion(0), "KLT308"); esperar { titulo(ultimoDialogo()) == "Código por SMS" } }
        escribir(opcion(0), "KLT308"); toast("Demasiados intentos. Espera un rato")
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        escribir(opcion(0), "KLT308"); toast("Sin conexión.")
    }

    @Test fun codigoVencido() {
        // A panel whose SMS codes are valid for 0 s; the 5 ms sleep makes sure the code has
        // expired.
        panel.close(); panel = PanelPrueba(smsSegundos = 0)
        abrir()
        escribir(opcion(0), "BTR947")
        esperar { titulo(ultimoDialogo()) == "Código por SMS" }
        val codigo = codigoSms("3209876543")
        Thread.sleep(5)
        escribir(ultimoDialogo(), codigo)
        toast("El código venció.")
        assertNull(Almacen.token)
    }

    @Test fun codigoCorto() {
        abrir()
        // Short codes ignore case: "abc-234" links a vehicle while "qqq-999" is unknown.
        escribir(opcion(2), "qqq-999"); toast("Ese código no existe.")
        escribir(opcion(2), "abc-234"); toast("✅ Vinculado con el vehículo KLT308")
        verVehiculo("KLT308")
        // Four unknown codes in a row block the next try, even with a valid code.
        repeat(4) { escribir(opcion(2), "QQQ-99$it"); toast("Ese código no existe."); ShadowToast.reset() }
        escribir(opcion(2), "MNO-456"); toast("Demasiados intentos.")
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        escribir(opcion(2), "MNO-456"); toast("Sin conexión.")
    }

    @Test fun pegarElEnlace() {
        abrir()
        // Text without an app link is rejected; a /c/ short-code link inside text links its
        // vehicle, and a /v/ link sets the token.
        escribir(opcion(3), "Hola"); toast("Ese enlace no parece de Vigila.")
        escribir(opcion(3), "Tu enlace: https://vigila.app/c/MNO-456 gracias"); toast("✅ Vinculado con el vehículo BTR947")
        escribir(opcion(3), "Tu enlace: ${PanelPrueba.enlace(PanelPrueba.WPN)}")
        verVehiculo("WPN512")
        assertEquals(PanelPrueba.WPN, Almacen.token)
    }

    @Test fun escanearSinServiciosDeGoogle() {
        // Initializes ML Kit so the scanner can be requested; the test expects a toast saying the
        // QR reader could not be opened.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        abrir()
        opcion(1)
        toast("No pude abrir el lector de QR.")
    }

    @Test fun desvincular() {
        abrir(PanelPrueba.enlace(PanelPrueba.KLT))
        verVehiculo("KLT308")
        a.findViewById<View>(R.id.btnVincular).performClick()
        // When a vehicle is linked, the menu has a fifth item for unlinking; afterwards it has
        // four.
        assertEquals("✖ Desvincular este teléfono", opciones(ultimoDialogo())[4])
        opcion(4)
        assertTrue(txt(R.id.vinculo).startsWith("Sin vehículo vinculado"))
        assertEquals("🚛 Vigila", txt(R.id.titulo))
        // Unlinking clears the token, the vehicle and the phone state, and restores the default
        // title.
        assertNull(Almacen.token); assertNull(Almacen.vinculo); assertNull(Almacen.estadoTelefono)
        a.findViewById<View>(R.id.btnVincular).performClick()
        assertEquals(4, opciones(ultimoDialogo()).size)
    }
}
