/*
 * Robolectric tests of a whole shift. MainActivity starts VigilaService, whose Motor receives
 * simulated camera frames on the service's worker thread, and a local PanelPrueba records the
 * notices the app sends. Each test opens the activity, taps the shift button and answers the
 * permission request with a chosen set of grants. It then starts the service from the intent the
 * activity queued, because Robolectric does not start services by itself. Frames go through
 * enMotor so they run on the engine's thread. The main looper is idled after each frame so that UI
 * updates posted from that thread are visible to the asserts. SombraTono records the tones played
 * so that beeps can be counted.
 */
package app.vigila.conductor

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/** El turno (J15–J22): el servicio con su Motor, la pantalla y los avisos al panel de prueba. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [SombraTono::class])
class TurnoTest {
    /**
     * A new local panel for each test; despues closes it.
     */
    private lateinit var panel: PanelPrueba
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * Nullable because a test may never build the service; despues destroys it only when it
     * exists.
     */
    private var svc: ServiceController<VigilaService>? = null
    /**
     * Getters rather than stored values, since abrir replaces ctl.
     */
    private val a get() = ctl.get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun txt(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun clic(id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Stored before opening so the shift starts from an existing profile;
     * guiaDeCalibracionAlRecalibrar also sets recalibrar to get the guide instead.
     */
    private val perfil = Perfil(1L, 1.0, null, null, 0.0, null, 1.0, null, 0.0, 0.0, false, false)

    /**
     * SombraTono keeps the tones across tests, so it is reset together with the stored state.
     */
    @Before fun antes() { limpiar(); SombraTono.reiniciar(); panel = PanelPrueba() }
    @After fun despues() { svc?.destroy(); panel.close() }

    private fun abrir() { ctl = Robolectric.buildActivity(MainActivity::class.java).setup() }

    /** "Iniciar turno", concede los permisos dados y arranca el servicio como lo haría Android. */
    private fun iniciar(vararg conceder: String) {
        clic(R.id.btnTurno)
        // The tap makes the activity ask for permissions; the shadow's last request supplies the
        // request code and the list to answer.
        val pedido = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*conceder)
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) {
                // A permission is granted only if it is listed in conceder, and denied otherwise,
                // as a user might choose.
                if (pedido.requestedPermissions[it] in conceder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            })
        // nextStartedService is the intent the activity passed to startService; building the
        // service from it with startId 1 runs it as Android would.
        svc = Robolectric.buildService(VigilaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The button label changes only after the activity has seen the shift begin.
        esperar("la pantalla del turno") { txt(R.id.btnTurno) == "■ Terminar turno" }
    }

    /** Corre en el hilo del motor del servicio, como los cuadros de la cámara, y espera a que termine. */
    private fun enMotor(f: (Motor, Double) -> Unit) {
        // The latch counts down after f has run on the engine thread; the 5 s timeout fails the
        // test instead of hanging if the task never runs.
        val hecho = CountDownLatch(1)
        VigilaService.orden { m, t -> f(m, t); hecho.countDown() }
        assertTrue(hecho.await(5, TimeUnit.SECONDS))
    }

    /** Cuadros de cámara cada 100 ms durante `ms`; la voz termina lo que dice entre cuadro y cuadro. */
    private fun cuadros(ms: Int, abiertos: Boolean = true, pts: List<FloatArray> = cara(abiertos),
                        mat: FloatArray? = null, gestos: Map<String, Float> = emptyMap()) = repeat(ms / 100) {
        // The clock moves 100 ms per frame, so the engine's t advances like a 10 fps camera;
        // cuadros(1100) sends 11 frames covering 1.1 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        enMotor { m, t -> m.cuadro(pts, mat, gestos, 640.0, 480.0, t, null) }
        // Runs what the engine posted to the main thread before the next frame is sent.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Sends an action with startId 2, as a notification button would.
     */
    private fun accion(accion: String) =
        svc!!.withIntent(Intent(app, VigilaService::class.java).setAction(accion)).startCommand(0, 2)

    @Test fun turnoDesdeLaPantalla() {
        Almacen.conductor = "Ana"; Almacen.perfil = perfil
        abrir()
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Without a linked vehicle, only camera and notifications are requested, not location.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Ana", Almacen.conductor)
        // The foreground notification carries the shift title and a first action that ends the
        // shift.
        val ongoing = shadowOf(svc!!.get()).lastForegroundNotification
        assertEquals("Vigila está protegiendo tu turno", ongoing.extras.getString("android.title"))
        assertEquals("Terminar turno", ongoing.actions[0].title)
        assertTrue(a.findViewById<View>(R.id.btnPausa).isEnabled)
        assertFalse(a.findViewById<View>(R.id.conductor).isEnabled)
        esperar("el nivel") { txt(R.id.nivelTxt) == "Calibrando…" }
        // The test environment has no camera, so the error is expected; frames are fed through
        // enMotor instead.
        esperar("el error de la cámara") { txt(R.id.sinCamara).startsWith("⚠️ No se pudo abrir la cámara") }
        assertEquals("0\nmicrosueños", txt(R.id.cMicro))
        assertEquals("0:00\ntiempo", txt(R.id.cTime))
        val voz = vozLista()
        assertEquals("Turno iniciado. Mira la vía con los ojos abiertos unos segundos.", voz.lastSpokenText)

        // Pausa, y recalibrar en el turno vuelve a abrir la guía.
        clic(R.id.btnPausa)
        // Pausing shows its banner and is later counted in the report.
        esperar("la pausa") { txt(R.id.banner) == "☕ Pausa registrada. Buen viaje." }
        clic(R.id.btnCalibrar)
        esperar("la guía") { txt(R.id.nivelTxt) == "🎓 Aprendiendo tu cara…" }

        // Terminar: se pide confirmar y con «Sí, terminar» queda el informe.
        clic(R.id.btnTurno)
        // During a shift the shift button first asks for confirmation instead of ending right
        // away.
        esperar("la pregunta de fin") { txt(R.id.accionesTxt) == "¿Terminar el turno? Se enviará el informe." }
        assertEquals("■ Sí, terminar", txt(R.id.accionA))
        clic(R.id.accionA)
        esperar("el fin del turno") { txt(R.id.sinCamara) == "Turno terminado. El informe quedó abajo." }
        assertTrue(txt(R.id.informe).startsWith("INFORME DE FATIGA · TURNO\nConductor: Ana · Placa: —"))
        assertTrue("Pausas registradas: 1" in txt(R.id.informe))
        // The report shown is also saved as the last report.
        assertEquals(txt(R.id.informe), Almacen.ultimoInforme)
        assertEquals("▶ Iniciar turno", txt(R.id.btnTurno))
        esperar("la voz") { voz.lastSpokenText == "Turno terminado." }
        // The service leaves the foreground right away but stops itself only after the main looper
        // advances 2.5 s.
        assertTrue(shadowOf(svc!!.get()).isForegroundStopped)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        // With no link, no event reaches the panel.
        assertFalse(panel.lineas.any { "evento" in it })     // sin vínculo no se avisa a nadie
    }

    @Test fun guiaDeCalibracionAlRecalibrar() {
        // recalibrar forces the guide even though a profile is stored.
        Almacen.conductor = "Ana"; Almacen.perfil = perfil; Almacen.recalibrar = true
        abrir()
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        esperar("la guía") { txt(R.id.nivelTxt) == "🎓 Aprendiendo tu cara…" }
        val voz = vozLista()
        // Each guide step is held for 4 s, which is 40 frames of its points, matrix and gestures.
        pasosGuia.forEach { (pts, mat, g) -> cuadros(4000, pts = pts, mat = mat, gestos = g) }
        esperar("el nivel") { txt(R.id.nivelTxt) == "🟢 Alerta" }
        // The guide plays six beeps of this kind.
        assertEquals(6, SombraTono.tonos.count { it.first == android.media.ToneGenerator.TONE_PROP_BEEP })
        assertTrue(Almacen.perfil!!.okOjos)
        // The flag is cleared once the guide succeeds, so the next shift does not repeat it.
        assertFalse(Almacen.recalibrar)
        assertEquals("Listo, aprendí tu cara. Ya puedes ponerte los lentes. Buen viaje.", voz.lastSpokenText)
    }

    @Test fun microsuenoYAccionesDeLaAlarma() {
        Almacen.perfil = perfil
        abrir()
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // 3.5 s with eyes open, then 1.1 s with eyes closed, is enough to raise the alarm.
        cuadros(3500)
        cuadros(1100, abiertos = false)
        esperar("la alarma") { txt(R.id.banner) == "⚠️ ¡DESPIERTA! Detente apenas sea seguro" }
        assertEquals("☕ Haré una pausa", txt(R.id.accionA))
        assertEquals("■ Terminar turno", txt(R.id.accionB))
        assertEquals("1\nmicrosueños", txt(R.id.cMicro))
        assertTrue(txt(R.id.ojos).startsWith("😑 cerrados 1."))
        assertEquals(app.getColor(R.color.rojo), a.findViewById<TextView>(R.id.ojos).currentTextColor)
        // One microsleep raises the level to at least 40.
        esperar("el nivel") { a.findViewById<android.widget.ProgressBar>(R.id.nivel).progress >= 40 }
        clic(R.id.btnSensores)
        // The sensor panel shows the closed-eye value 0.023 as 10 % of the normal opening.
        esperar("los sensores") { txt(R.id.sensores).startsWith("apertura ojos: 0.023 (10 % de la normal) · CERRADOS\nboca: 0.07") }
        val alarma = shadowOf(nm).getNotification(VigilaService.ID_ALARMA)
        assertEquals(listOf("☕ Haré una pausa", "■ Terminar turno"), alarma.actions.map { it.title.toString() })

        // "Haré una pausa" desde la notificación.
        accion(VigilaService.ACCION_PAUSA)
        // The pause action from the alarm notification replaces the alarm with advice to stop.
        esperar("la pausa") { txt(R.id.banner).startsWith("☕ Busca un lugar seguro y detente.") }
        esperar("la alarma quitada") { shadowOf(nm).getNotification(VigilaService.ID_ALARMA) == null }
        // The on-screen action buttons are hidden as well.
        assertEquals(View.GONE, a.findViewById<View>(R.id.acciones).visibility)

        // Otro microsueño: «Terminar turno» en pantalla pregunta, y «Seguir conduciendo» sigue.
        cuadros(300); cuadros(1100, abiertos = false)
        // A second microsleep needs only 300 ms of open eyes after the pause.
        esperar("la alarma") { txt(R.id.cMicro) == "2\nmicrosueños" && txt(R.id.accionB) == "■ Terminar turno" }
        clic(R.id.accionB)
        // The first tap asks for confirmation and relabels the button; a second tap dismisses the
        // question and the shift continues.
        esperar("la pregunta") { txt(R.id.accionB) == "Seguir conduciendo" }
        clic(R.id.accionB)
        esperar("sin acciones") { a.findViewById<View>(R.id.acciones).visibility == View.GONE }

        // "Terminar turno" de la notificación en curso.
        accion(VigilaService.ACCION_DETENER)
        esperar("el fin del turno") { txt(R.id.sinCamara) == "Turno terminado. El informe quedó abajo." }
        // The report counts both microsleeps.
        assertTrue("Microsueños: 2 ·" in Almacen.ultimoInforme!!)
    }

    @Test fun otroTurnoAntesDeQueElServicioSeDetenga() {
        Almacen.perfil = perfil
        abrir()
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        accion(VigilaService.ACCION_DETENER)
        // A second shift starts before the delayed stop has run.
        esperar("el fin del turno") { txt(R.id.btnTurno) == "▶ Iniciar turno" }
        clic(R.id.btnTurno)
        // The second tap queued a new start, delivered here as startId 3.
        svc!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        esperar("el turno nuevo") { txt(R.id.btnTurno) == "■ Terminar turno" }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // Because a shift is running again, the pending stop must not stop the service.
        assertFalse(shadowOf(svc!!.get()).isStoppedBySelf)
    }

    @Test fun dosIniciosAntesDePrepararSonUnSoloTurno() {
        // Link and authorization are set directly; the panel address points to local port 9, which
        // these tests use for no connection.
        Almacen.token = PanelPrueba.KLT; Almacen.autorizar(PanelPrueba.KLT)
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        // The service is created without an activity.
        svc = Robolectric.buildService(VigilaService::class.java).create()
        val suelta = CountDownLatch(1)
        // Blocks the worker thread so that both start commands are queued before either is
        // prepared.
        svc!!.get().hilo.execute { suelta.await() }
        svc!!.startCommand(0, 1).startCommand(0, 2)
        suelta.countDown()
        // An empty engine task, waited on, so the queued start work has run before counting.
        enMotor { _, _ -> }
        // Only one start notice is queued, so the two starts made one shift.
        assertEquals(1, Almacen.cola.length())      // un solo aviso de inicio
    }

    private fun vincular(token: String) {
        // Stores the token and its authorization, then waits for the vehicle line loaded from the
        // panel.
        Almacen.token = token; Almacen.autorizar(token)
        abrir()
        esperar("el vehículo") { txt(R.id.vinculo).startsWith("🔗 Vehículo") }
    }

    @Test fun alertasAlPanel() {
        vincular(PanelPrueba.KLT)
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // A linked vehicle adds location to the permission request.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        panel.linea("evento KLT308 start: Turno iniciado")
        // Location was not granted, so the blocked warning is shown.
        esperar("ubicación bloqueada") { txt(R.id.gps).startsWith("⚠️ Ubicación bloqueada") }
        clic(R.id.btnPausa)
        accion(VigilaService.ACCION_DETENER)
        // The end, pause and report lines are all expected on the panel.
        panel.linea("evento KLT308 end: Duración 0:0")
        panel.linea("evento KLT308 pause: Pausa registrada por el conductor")
        panel.linea("INFORME DE FATIGA · TURNO")
    }

    @Test fun sinConexionLosAvisosEsperanEnLaCola() {
        vincular(PanelPrueba.KLT)
        // Goes offline after linking, so the shift's notices cannot be sent.
        System.setProperty("vigila.panel", "http://127.0.0.1:9")
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        accion(VigilaService.ACCION_DETENER)
        // The start and end notices wait in the queue.
        esperar("dos avisos guardados") { Almacen.cola.length() == 2 }
        // Vuelve la señal: al abrir la app, la cola se manda en orden.
        System.setProperty("vigila.panel", panel.url)
        // Restoring the panel address and reopening the activity sends the queue.
        abrir()
        panel.linea("evento KLT308 end")
        // Start arrives before end: the queue keeps its order.
        assertTrue(panel.lineas.indexOfFirst { "KLT308 start" in it } < panel.lineas.indexOfFirst { "KLT308 end" in it })
        esperar("la cola vacía") { Almacen.cola.length() == 0 }
    }

    @Test fun telefonoRechazadoDejaDeAvisar() {
        // The panel gives the vehicle to another phone, so this one is rejected.
        panel.otroTelefono(PanelPrueba.KLT)
        vincular(PanelPrueba.KLT)
        // Clears the stored state, so the service learns it from the panel's answer.
        Almacen.estadoTelefono = null
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        panel.linea("rechazado KLT308 start")
        esperar("el aviso") { txt(R.id.gps) == "📱 Este teléfono no está aprobado para el vehículo: no se avisa a nadie" }
        clic(R.id.btnPausa)
        esperar("la pausa") { txt(R.id.banner) == "☕ Pausa registrada. Buen viaje." }
        // Gives a pause notice time to reach the panel if one were sent wrongly.
        Thread.sleep(300)
        assertFalse(panel.lineas.any { "pause" in it })
    }

    @Test fun posicionEnVivo() {
        vincular(PanelPrueba.KLT)
        val lm = app.getSystemService(LocationManager::class.java)
        // Enables the GPS provider; location permissions are granted below.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        iniciar(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        esperar("buscando señal") { txt(R.id.gps) == "⚠️ Buscando señal GPS…" }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.6; longitude = -74.08; accuracy = 8f; speed = 15f; time = System.currentTimeMillis()
        })
        // 15 m/s is shown as 54 km/h (15 × 3.6).
        esperar("la ubicación") { txt(R.id.gps) == "📍 Ubicación en vivo activa · 54 km/h" }
        assertEquals(app.getColor(R.color.verde), a.findViewById<TextView>(R.id.gps).currentTextColor)
        // A los ~15 s (60 ticks) sale la posición.
        panel.linea("posición KLT308 4.6,-74.08", ms = 20_000)
        // No second queued entry, so the position was sent rather than left waiting.
        assertNull(Almacen.cola.optJSONObject(1))
    }
}
