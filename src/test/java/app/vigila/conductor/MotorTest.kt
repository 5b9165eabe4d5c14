/*
 * Drives Motor directly, with no camera or Android, by feeding it synthetic face frames at a fixed
 * 100 ms step and recording every call it makes on its Salida. The private field t is the one
 * clock: cuadros advances it and motor() hands it to the constructor, so each timing check in
 * these tests is really a count of frames. JUnit builds a new instance for each test method, so
 * every test starts with an empty Registro and with t at 100000.
 */
package app.vigila.conductor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.roundToInt

/** Las reglas del Motor, con una Salida que anota lo que se le pide (la de la app es VigilaService). */
class MotorTest {
    /**
     * Records the calls instead of acting on them; only the tipo and txt of each event are kept,
     * and extra is dropped.
     */
    private class Registro : Salida {
        val dichos = mutableListOf<String>()
        var sirena = false
        var pitidos = 0
        var perfil: Perfil? = null
        val eventos = mutableListOf<Pair<String, String>>()
        var criticas = 0
        var terminado = false
        /**
         * Calls fin at once, so any step of Motor that waits for the voice to finish goes on
         * within the same call, and guide and alarm sequences run synchronously in these tests.
         */
        override fun decir(texto: String, fin: (() -> Unit)?) { dichos += texto; fin?.invoke() }
        override fun sirena(on: Boolean) { sirena = on }
        override fun pitido() { pitidos++ }
        override fun guardarPerfil(p: Perfil) { perfil = p }
        override fun evento(tipo: String, txt: String, extra: Map<String, Any?>) { eventos += tipo to txt }
        override fun alertaCritica() { criticas++ }
        override fun terminarTurno() { terminado = true }
    }

    private val s = Registro()
    private var t = 100_000.0
    private fun motor(p: Perfil? = null) = Motor(s, p, t, "Ana", "KLT308")

    /** Cuadros cada 100 ms durante `ms`. */
    private fun Motor.cuadros(ms: Int, pts: List<FloatArray> = cara(), mat: FloatArray? = null,
                              gestos: Map<String, Float> = emptyMap(), luz: Pair<Double, Double>? = null) =
        repeat(ms / 100) { t += 100; cuadro(pts, mat, gestos, 640.0, 480.0, t, luz) }

    /** Un motor con su base ya tomada (5 s de cara de frente con los ojos abiertos). */
    private fun listo(p: Perfil? = null) = motor(p).apply { cuadros(6000); assertNotNull(base) }

    /**
     * 4900 ms is 49 frames and still gives no base, while 200 ms more makes 51 frames and gives
     * one. The expected ear comes from cara(): eye height 0.03 scaled by 480 is 14.4, eye width
     * 0.1 scaled by 640 is 64, and 14.4 / 64 = 0.225.
     */
    @Test fun baseYUmbrales() {
        val m = motor()
        m.cuadros(4900)
        assertNull(m.base)
        assertEquals("Calibrando…", m.textoNivel())
        m.cuadros(200)
        assertEquals(0.225, m.base!!.ear, 1e-3)   // x por el ancho, y por el alto
        assertEquals(0.55, m.TH!!.closeR, 0.0)
        assertFalse(m.TH!!.aprendido)
        assertEquals("Listo. Buen viaje.", s.dichos.last())
        m.tick(t)
        assertEquals("🟢 Alerta", m.textoNivel())

        // Con perfil: 3 s bastan y los umbrales salen de lo aprendido.
        val p = Perfil(1L, 0.4, null, null, 0.3, null, 1.2, null, -25.0, 40.0, true, true)
        // With a profile the test expects a base after 31 frames (3.1 s) and thresholds taken from
        // the profile fields rather than the defaults.
        val conPerfil = motor(p).apply { cuadros(3100) }
        val th = conPerfil.TH!!
        assertEquals(0.67, th.closeR, 1e-9); assertEquals(0.82, th.openR, 1e-9)
        assertEquals(-1.0, th.signo, 0.0); assertEquals(15.0, th.abajo, 1e-9); assertEquals(44.0, th.lado, 1e-9)
        assertEquals(0.075 + 0.15, th.mar, 1e-6); assertEquals(0.0, th.marMin, 0.0)
        assertTrue(th.aprendido)
    }

    @Test fun microsuenoYSuFin() {
        val m = listo()
        // Nine closed frames and then one open frame: the test expects a slow blink counted on
        // tick, not a microsleep, so 900 ms stays under the microsleep limit.
        m.cuadros(900, cara(false)); m.cuadros(100)
        assertEquals(0, m.count["micro"])
        m.tick(t); assertEquals(1, m.lb)           // 900 ms cerrados: parpadeo lento
        // Eleven closed frames cross the 1 s mark, and the siren, the critical alert, the alarm
        // actions, the speech and the event are all expected together.
        m.cuadros(1100, cara(false))
        assertEquals(1, m.count["micro"])
        assertTrue(s.sirena); assertEquals(1, s.criticas); assertEquals("alarma", m.acciones)
        assertEquals("⚠️ ¡DESPIERTA! Detente apenas sea seguro", m.banner); assertEquals("bad", m.bannerTipo)
        assertEquals("¡Despierta! Detente apenas sea seguro.", s.dichos.last())
        assertEquals("micro" to "Microsueño: ojos cerrados más de 1 segundo", s.eventos.last())
        m.cuadros(3000, cara(false))
        assertEquals(1, m.count["micro"])           // una alarma por cierre
        // Abre los ojos: la sirena sigue hasta su plazo (20 s) y luego se apaga con el aviso.
        m.cuadros(10_000)
        assertTrue(s.sirena)
        m.cuadros(10_000)
        assertFalse(s.sirena); assertNull(m.banner)
        // Pausa desde la alarma.
        m.cuadros(1100, cara(false)); m.accionA(t)
        assertFalse(s.sirena); assertNull(m.acciones)
        assertEquals("willpause", s.eventos.last().first)
    }

    @Test fun parpadeosLentosPerclosYNivel() {
        val m = listo()
        // Three rounds of 6 closed and 14 open frames give 18 closed frames in all, each run under
        // 1 s, so only the slow blinks and PERCLOS grow.
        repeat(3) { m.cuadros(600, cara(false)); m.cuadros(1400) }
        m.tick(t)
        assertEquals(3, m.lb)
        assertEquals(18.0 / 70, m.pc, 1e-9)          // cuadros cerrados desde la base
        // Worked level: 18/70 × 300 ≈ 77.1, plus 3 slow blinks × 6 = 18, gives 95.1; that rounds
        // to 95, which is under the cap of 100.
        assertEquals(kotlin.math.min(100, (m.pc * 300 + 3 * 6).roundToInt()), m.level)
        assertEquals(2, m.levelCat)
        assertEquals("Fatiga alta. Detente y descansa apenas sea seguro.", s.dichos.last())
        assertEquals("level" to "Nivel: Fatiga alta: detente y descansa", s.eventos.last())
        // registrarPausa is expected to reset the slow blinks, PERCLOS and the level category, and
        // to log a pause event.
        m.registrarPausa(t); m.tick(t)
        assertEquals(0, m.lb); assertEquals(0.0, m.pc, 0.0); assertEquals(0, m.levelCat)
        assertEquals("pause", s.eventos.last().first)
    }

    @Test fun cabeceoBostezoYMirada() {
        val m = listo()
        // Cabeza abajo con los ojos cerrados: cabeceo, no microsueño.
        m.cuadros(1300, cara(false), matriz(25.0, 0.0))
        assertEquals(1, m.count["nod"]); assertEquals(0, m.count["micro"]); assertEquals("alarma", m.acciones)
        // accionB switches the alarm actions to the end-of-shift choice, and accionA there is
        // expected to call terminarTurno.
        m.accionB(); assertEquals("fin", m.acciones); m.accionA(t); assertTrue(s.terminado)
        // Boca muy abierta 1.5 s: bostezo.
        m.cuadros(1400, cara(boca = 0.8)); assertEquals(0, m.count["yawn"])
        m.cuadros(200, cara(boca = 0.8)); assertEquals(1, m.count["yawn"])
        assertEquals("yawn" to "Bostezo", s.eventos.last())
        // Mirada abajo con los ojos abiertos, y a un lado: distracciones.
        m.cuadros(3100, cara(), matriz(25.0, 0.0))
        assertEquals("distract" to "Mirada abajo más de 3 segundos", s.eventos.last())
        m.cuadros(3100, cara(), matriz(0.0, 40.0))
        assertEquals("distract" to "Mirada fuera de la vía más de 3 segundos", s.eventos.last())
        assertEquals(2, m.count["distract"])
    }

    @Test fun sinCaraYGafasOscuras() {
        val m = listo()
        // sinCara takes its own time: 4.9 s after the last frame gives no noface, 5.1 s gives one,
        // and a further call at 6 s adds none.
        m.sinCara(t + 4900); assertEquals(0, m.count["noface"])
        m.sinCara(t + 5100); m.sinCara(t + 6000)
        assertEquals(1, m.count["noface"])
        assertEquals("No veo tu cara. Revisa la posición del teléfono.", s.dichos.last())
        // Moves the frame clock past the last sinCara time, so the next frames do not come earlier
        // than it.
        t += 6000
        // Ojos oscuros y sin contraste 5 cuadros seguidos: modo gafas, los ojos cerrados no alarman.
        m.cuadros(500, luz = 0.2 to 10.0)
        assertTrue(m.gafas); assertEquals("noeyes", s.eventos.last().first)
        m.cuadros(2000, cara(false), luz = 0.2 to 10.0)
        assertEquals(0, m.count["micro"]); assertEquals("🕶 ojos no visibles", m.textoOjos(t))
        m.cuadros(500, luz = 0.6 to 30.0)
        assertFalse(m.gafas); assertEquals("Ya veo tus ojos.", s.dichos.last())
    }

    @Test fun guiaDeCalibracion() {
        val m = motor()
        m.empezarGuia()
        pasosGuia.forEachIndexed { i, (pts, mat, g) ->
            if (i > 0) assertTrue(m.banner!!.startsWith("🎓 Paso ${i + 1} de 6"))
            // Each of the six steps gets 40 frames; the test expects one beep per finished step,
            // and from the second step on the banner names the step number.
            m.cuadros(4000, pts, mat, g)
            assertEquals(i + 1, s.pitidos)
        }
        val p = s.perfil!!
        assertTrue(p.okOjos); assertTrue(p.okBostezo)
        assertEquals(0.85, p.dParp!!, 1e-6); assertEquals(25.0, p.dPitchAbajo, 1e-3); assertEquals(40.0, p.yawEspejo, 1e-3)
        assertNull(m.guia); assertTrue(m.TH!!.aprendido)
        // dParp 0.85 is the blink score of 0.9 closed minus 0.05 open, and parpC is expected
        // halfway between them: 0.05 + 0.425.
        assertEquals(0.05 + 0.85 * 0.5, m.TH!!.parpC, 1e-6)
        assertEquals("Listo, aprendí tu cara. Ya puedes ponerte los lentes. Buen viaje.", s.dichos.last())
    }

    @Test fun informe() {
        val m = listo()
        assertTrue(m.informe().endsWith("Eventos:\n (ninguno)\n\nGenerado en el teléfono del conductor; no se grabó video."))
        // 11 closed frames cause one microsleep, and 21 s with the eyes open let the 20 s siren
        // run out before the report is read.
        m.cuadros(1100, cara(false)); m.cuadros(21_000)
        // 3723000 ms is 1 h 2 min 3 s, which the report prints as 1:02:03.
        m.fin = m.t0 + 3_723_000
        val l = m.informe().lines()
        assertEquals("INFORME DE FATIGA · TURNO", l[0])
        assertEquals("Conductor: Ana · Placa: KLT308", l[1])
        assertTrue(l[2].contains(" · Fin: "))
        assertEquals("Duración monitoreada: 1:02:03 · Pausas registradas: 0", l[3])
        assertEquals("Microsueños: 1 · Cabeceos: 0 · Bostezos: 0 · Distracciones: 0 · Cara fuera de cámara: 0", l[4])
        assertTrue(l[8].endsWith(" · Microsueño: ojos cerrados más de 1 segundo"))
    }
}
