/*
 * Turns per-frame face measurements into driver-fatigue decisions. cuadro derives eye, mouth,
 * head-angle and blendshape values, and collects calibration samples until a Base and thresholds
 * exist. After that it tracks eye closure, head drop, yawns and sideways gaze with timers that
 * sound the siren, speak, show banners and log through Salida. tick, called separately, combines
 * the PERCLOS window, recent long blinks, yawns and critical events into a 0–100 level and
 * announces rises in category. While a Guia is active it receives every frame and builds a Perfil
 * whose deltas tune the thresholds. Every `now` argument must come from one millisecond clock,
 * which is separate from the wall clock used for event stamps.
 */
package app.vigila.conductor

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

const val DEG = 180.0 / Math.PI

/** Percentil q (0..1) de una lista, ordenándola. */
fun pctl(a: List<Double>, q: Double): Double {
    // The list is sorted as a copy and the element at floor(q·n) is taken, capped at n−1, with no
    // interpolation. For example, n=4 and q=0.5 give index 2, the upper middle, and q=0.75 gives
    // index 3. The list must not be empty, because index −1 would be read.
    val s = a.sorted()
    return s[min(s.size - 1, floor(q * s.size).toInt())]
}

/**
 * Returns null for a null or empty list, so callers can test whether a measurement was ever seen.
 */
fun mediana(a: List<Double>?): Double? = if (a.isNullOrEmpty()) null else pctl(a, 0.5)

/**
 * Milliseconds are truncated to whole seconds, and hours appear only when non-zero. For example, 3
 * 725 000 ms gives "1:02:05" and 65 000 ms gives "1:05", with the minutes left unpadded.
 */
fun fmtT(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
           else "$m:${sec.toString().padStart(2, '0')}"
}

/**
 * format uses the default locale, so the decimal separator may be a comma.
 */
fun f2(x: Double?): String = if (x == null) "—" else "%.2f".format(x)

/** Lleva un ángulo a [-180, 180), dando la vuelta al círculo. */
fun envolver(x: Double): Double {
    // Kotlin's % keeps the sign of the dividend, so r lies in (−360, 360). Adding 540 makes it
    // positive and shifts it by 180. For example, 190 gives 730 % 360 = 10 and then −170, and −190
    // gives 350 and then 170.
    var r = x % 360.0
    r = (r + 540.0) % 360.0
    return r - 180.0
}

/**
 * Lógica del conductor: microsueños, cabeceo/postura, bostezos, distracción, nivel de
 * fatiga, tutorial guiado y aprendizaje del perfil ("cara de despertado"). Sin
 * dependencias de Android salvo por la interfaz [Salida]; [cuadro] se evalúa con cada
 * cuadro de la cámara y [tick] recalcula el nivel de fatiga.
 */
class Motor(
    private val s: Salida,
    var perfil: Perfil?,
    ahora: Double,
    val conductor: String,
    val placa: String,
) {
    // ----- Calibración individual -----
    var base: Base? = null
    /**
     * Set together with base; the post-calibration path of cuadro dereferences both with !!.
     */
    var TH: Umbrales? = null

    /** Modo gafas/lentes oscuros: los ojos no se ven; se apagan los chequeos que
     *  dependen de verlos y siguen cabeceo, bostezos y distracción. */
    var gafas = false

    // ----- Estado de fatiga -----
    var closed = false
    /**
     * Start of the current eye closure on the `now` clock; it is meaningful only while closed is
     * true.
     */
    var closedSince = 0.0
    /**
     * One-shot flags: each fires its warning once per episode and is re-armed when that condition
     * ends.
     */
    private var noFaceFired = false
    private var microFired = false
    private var nodFired = false
    private var abajoFired = false
    private var yawFired = false
    private var yawnFired = false
    /**
     * A value of 0 means no episode is running; the first frame of an episode stores its start
     * time here.
     */
    private var nodSince = 0.0
    private var yawSince = 0.0
    private var yawnSince = 0.0
    /**
     * Completed closures. lb and pc are written only by tick.
     */
    var blinks = 0
    var lb = 0
    var pc = 0.0

    // ----- Nivel de fatiga -----
    var level = 0
    /**
     * Index into NIVELES that tick last reached; it is also the baseline that registrarPausa
     * resets.
     */
    var maxLevel = 0
    var levelCat = 0
    private var lastLevelSay = 0.0
    /**
     * Wall-clock start of the shift, used only by informe. It is not on the same scale as `now`.
     */
    val t0: Long = System.currentTimeMillis()
    var fin: Long? = null
    /**
     * Time the engine was created, on the `now` clock; the quick calibration measures its duration
     * from here.
     */
    private val p0: Double = ahora
    /**
     * Per-field samples gathered before base exists, keyed by the names in Muestra.CAMPOS.
     */
    private val calib = HashMap<String, MutableList<Double>>()
    /**
     * Sliding window of (time, 1 if closed else 0) for PERCLOS. cuadro trims it to CFG.perclosWin,
     * and tick averages it.
     */
    private val samples = ArrayDeque<Pair<Double, Int>>()   // (tiempo, cerrado?)
    /**
     * Times at which a long blink ended. tick counts the entries from the last 5 minutes.
     */
    private val longBlinks = mutableListOf<Double>()
    private var lastFace = ahora
    val events = mutableListOf<Ev>()
    val pauses = mutableListOf<Long>()
    /**
     * Per-kind totals printed by informe. Lateral and downward gaze both add to "distract".
     */
    val count = linkedMapOf("micro" to 0, "nod" to 0, "yawn" to 0, "distract" to 0, "noface" to 0)

    /**
     * Mirrors the siren state, so Salida.sirena is called only on changes.
     */
    var sonando = false
    /**
     * Earliest time the alarm may stop. Each alarmOn can only push it later.
     */
    private var alarmaHasta = 0.0
    var acciones: String? = null     // null | "alarma" | "fin"

    // Estimación de luminosidad ambiente (anti-gafas-oscuras).
    var luz: Double? = null
    var contraste: Double? = null
    /**
     * Counts of consecutive frames judged dark or bright. Any frame that does not match resets its
     * counter.
     */
    private var luzOscura = 0
    private var luzClara = 0

    // Estado que consulta la UI (frame más reciente).
    var info: Info? = null

    // Aviso visible.
    var banner: String? = null
    var bannerTipo = ""
    /**
     * 0 means the banner has no expiry and stays until it is replaced or cleared.
     */
    private var bannerHasta = 0.0

    /**
     * Takes the later of the current end and now+ms, so a short pulse never cuts short a running
     * 20 s alarm.
     */
    private fun alarmOn(ms: Double, now: Double) {
        alarmaHasta = max(alarmaHasta, now + ms)
        if (!sonando) { sonando = true; s.sirena(true) }
    }

    fun alarmOff() {
        if (sonando) { sonando = false; s.sirena(false) }
        alarmaHasta = 0.0
    }

    /**
     * With ms > 0 the banner expires at now+ms, and tick clears it once no alarm is sounding.
     */
    fun banner(t: String?, tipo: String = "", ms: Double = 0.0, now: Double = 0.0) {
        banner = t; bannerTipo = tipo; bannerHasta = if (ms > 0) now + ms else 0.0
    }

    /**
     * Kept locally with a wall-clock stamp, because tick and informe read events by age, then
     * forwarded to Salida.
     */
    private fun logEvent(type: String, txt: String, extra: Map<String, Any> = emptyMap()) {
        events.add(Ev(System.currentTimeMillis(), type, txt))
        s.evento(type, txt, extra)
    }

    private fun critica() { acciones = "alarma"; s.alertaCritica() }

    /**
     * In state "alarma", A silences the siren and asks the driver to pull over. In state "fin", it
     * ends the shift.
     */
    fun accionA(now: Double) {
        if (acciones == "alarma") {
            alarmOff(); acciones = null
            banner("☕ Busca un lugar seguro y detente. Al parar, toca «Tomé una pausa».",
                "ok", 8000.0, now)
            s.decir("Gracias. Busca un lugar seguro y detente.")
            logEvent("willpause", "El conductor confirmó que hará una pausa")
        } else if (acciones == "fin") { acciones = null; s.terminarTurno() }
    }

    /**
     * From "alarma", B silences the siren and moves to the end-of-shift prompt; in any other state
     * it dismisses the prompt.
     */
    fun accionB() {
        if (acciones == "alarma") { alarmOff(); acciones = "fin" } else acciones = null
    }

    fun pedirFin() { acciones = "fin" }

    /**
     * Clears the PERCLOS window and long blinks and resets levelCat, so the next rise is announced
     * again. Yawn events are moved 10 minutes into the past so that tick's 10-minute window stops
     * counting them. Micro and nod events keep their times.
     */
    fun registrarPausa(now: Double) {
        pauses.add(System.currentTimeMillis())
        longBlinks.clear(); samples.clear(); levelCat = 0
        events.replaceAll { ev -> if (ev.type == "yawn") ev.copy(t = ev.t - 10 * 60_000) else ev }
        logEvent("pause", "Pausa registrada por el conductor")
        banner("☕ Pausa registrada. Buen viaje.", "ok", 2500.0, now)
    }

    // ------------------------------------------------------------------ Cuadro

    fun cuadro(pts: List<FloatArray>, matriz: FloatArray?, gestos: Map<String, Float>,
               w: Double, h: Double, now: Double, luzNueva: Pair<Double, Double>?) {
        // Eye openness is the mean of both eyes, so one squinting eye counts half.
        val ear = (Geo.ear(pts, Geo.R_EYE, w, h) + Geo.ear(pts, Geo.L_EYE, w, h)) / 2.0
        val mar = Geo.mar(pts, w, h)
        val (pitchDeg, yawDeg) = Geo.angulos(matriz)
        // Blendshape blink score. It is null when there are no gestures, which switches closure
        // detection to the EAR fallback. A missing key counts as 0.
        val parp = if (gestos.isNotEmpty()) (gesto(gestos, "eyeBlinkLeft") + gesto(gestos, "eyeBlinkRight")) / 2.0 else null
        val jaw = if (gestos.isNotEmpty()) gesto(gestos, "jawOpen") else null
        val jr = Geo.mandibula(pts, w, h)
        val abajo = if (gestos.isNotEmpty()) (gesto(gestos, "eyeLookDownLeft") + gesto(gestos, "eyeLookDownRight")) / 2.0 else null

        // Estimación de luminosidad ambiente (anti-gafas-oscuras).
        if (luzNueva != null) {
            val l = luzNueva.first
            val c = luzNueva.second
            // Dark means below 55 % of the calibrated brightness (0.30 without a profile) and
            // contrast under 18. Frames with the eyes closed or a high blink score are excluded,
            // so a closure is not mistaken for sunglasses. For example, a calibrated brightness of
            // 0.6 gives a limit of 0.33.
            val oscuro = l < (perfil?.luz?.times(0.55) ?: 0.30) && c < 18 && !closed &&
                (parp == null || parp < 0.35)
            // Bright means above 75 % of the calibrated value (0.45 without one) or contrast over
            // 26. The gap between the dark and bright limits keeps the mode from flapping.
            val claro = l > (perfil?.luz?.times(0.75) ?: 0.45) || c > 26
            luz = l; contraste = c
            luzOscura = if (oscuro) luzOscura + 1 else 0
            luzClara = if (claro) luzClara + 1 else 0
            // Five dark frames in a row switch to glasses mode, but never during the tutorial.
            // closed is cleared so a closure in progress cannot fire later.
            if (!gafas && luzOscura >= 5 && guia == null) {
                gafas = true; closed = false
                banner("🕶 Con gafas oscuras no veo tus ojos. Sigo vigilando cabeceos y bostezos.",
                    "warn", 6000.0, now)
                s.decir("Con gafas oscuras no veo tus ojos. Sigo vigilando cabeceos y bostezos.")
                logEvent("noeyes", "No se ven los ojos (gafas oscuras o reflejo)")
            }
            // Five bright frames in a row leave glasses mode. Frames without a light estimate
            // leave both counters untouched.
            if (gafas && luzClara >= 5) {
                gafas = false
                s.decir("Ya veo tus ojos.")
            }
        }

        // Any frame with a face re-arms the no-face warning handled by sinCara.
        lastFace = now; noFaceFired = false
        val muestra = Muestra(ear, mar, pitchDeg, yawDeg, jr, parp, jaw, abajo, luz)

        // ---- Guía en curso: alimenta el tutorial y NO alarma. ----
        if (guia != null) { guiaPaso(muestra, now); info = Info(ear, 1.0, mar, null, null, parp, jaw, jr, abajo, null); return }

        // ---- Calibración rápida de la base ----
        if (base == null) {
            // Only non-null fields are stored, so "parp" and "jaw" stay absent when there are no
            // blendshapes.
            for (campo in Muestra.CAMPOS) muestra.v(campo)?.let { calib.getOrPut(campo) { mutableListOf() }.add(it) }
            banner(if (perfil != null) "Un momento: mira la vía con los ojos abiertos…"
                   else "Calibrando: mira la vía con los ojos abiertos…", "warn")
            // Calibration ends after CFG.calibMs without a profile, or 3 s with one, and only once
            // at least 20 eye samples exist. baseDe needs the "e", "mo", "pitch", "yaw" and "jr"
            // lists, which every frame fills.
            if (now - p0 >= (if (perfil == null) CFG.calibMs else 3000.0) && (calib["e"]?.size ?: 0) >= 20) {
                base = baseDe(calib); TH = umbrales(base!!, perfil)
                banner("Listo. Buen viaje.", "ok", 2500.0, now)
                s.decir("Listo. Buen viaje.")
            }
            info = Info(ear, 1.0, mar, null, null, parp, jaw, jr, abajo, null)
            return
        }

        val bs = base!!
        val t = TH!!
        // EAR as a fraction of the calibrated value; a zero baseline is replaced by a tiny number
        // to avoid dividing by zero.
        val r = ear / (if (bs.ear == 0.0) 1e-6 else bs.ear)

        // ---- Postura y mirada ----
        val pDev = envolver(pitchDeg - bs.pitch)
        val yDev = envolver(yawDeg - bs.yaw)
        // With a learned sign (±1), only movement in the learned "down" direction counts. For
        // example, signo −1 and pDev −20 give 20. Without one (0), a deviation in either direction
        // counts.
        val abajoDeg = if (t.signo == 0.0) abs(pDev) else t.signo * pDev
        val mirandoAbajo = abajoDeg >= t.abajo

        // Si no hay blendshapes (gestos vacío), caer al EAR.
        val cerradoNow: Boolean; val abiertoNow: Boolean
        if (parp != null) {
            // Sobre el umbral duro, o sobre el de mirada-abajo sin subir a sus ojos.
            val umbralParp = if (mirandoAbajo && t.parpCAbajo != null) t.parpCAbajo!! else t.parpC
            // Closed means the blink score is above the hard threshold. It also means closed when
            // EAR is low, the score is above the open level and the head is not down.
            cerradoNow = parp > umbralParp || (r < t.closeR && parp > t.parpA && !mirandoAbajo)
            // Scores between parpA and the closing threshold are neither open nor closed, so the
            // previous state is kept.
            abiertoNow = parp < t.parpA
        } else {
            // EAR-only fallback. Between closeR and openR the state also stays as it was.
            cerradoNow = r < t.closeR; abiertoNow = r > t.openR
        }

        // Microsueño / parpadeo.
        if (gafas) {
            // In glasses mode the eyes cannot be judged, so no closure, blink or micro-sleep is
            // tracked.
            closed = false
        } else if (!closed && cerradoNow) { closed = true; closedSince = now; microFired = false }
        else if (closed && abiertoNow) {
            // A closure counts as a long blink only if it lasted at least CFG.longBlinkMs and less
            // than CFG.microMs.
            val dur = now - closedSince; closed = false; blinks += 1
            if (dur >= CFG.longBlinkMs && dur < CFG.microMs) longBlinks.add(now)
        }
        // A micro-sleep fires once per closure and is skipped while looking down, where the nod
        // path decides instead.
        if (closed && !microFired && !mirandoAbajo && now - closedSince >= CFG.microMs) {
            microFired = true; count["micro"] = count["micro"]!! + 1
            alarmOn(20_000.0, now); critica()
            banner("⚠️ ¡DESPIERTA! Detente apenas sea seguro", "bad")
            s.decir("¡Despierta! Detente apenas sea seguro.")
            logEvent("micro", "Microsueño: ojos cerrados más de 1 segundo")
        }
        // While the eyes stay shut after a fired alarm, each frame extends the alarm by 800 ms. It
        // therefore keeps sounding until shortly after the eyes open, or until the original 20 s
        // ends if that is later.
        if (closed && (microFired || nodFired)) alarmOn(800.0, now)   // alarma que tirita mientras los cierra

        // PERCLOS.
        samples.addLast(Pair(now, if (closed) 1 else 0))
        // Samples older than CFG.perclosWin are dropped from the front. Times are non-decreasing,
        // so the oldest sample is always first.
        while (samples.isNotEmpty() && now - samples.first().first > CFG.perclosWin) samples.removeFirst()

        // Bostezo (boca abierta o tapada) sostenido ~1.5 s.
        val bocaAbierta = mar > t.mar && mar > t.marMin
        // Any of three signals counts, so a yawn behind a covering hand can still be caught
        // through jaw or chin.
        val bostezo = bocaAbierta || (jaw != null && jaw > t.jaw) || jr > t.jr
        if (!bostezo) { yawnSince = 0.0; yawnFired = false }
        else {
            if (yawnSince == 0.0) yawnSince = now
            // A yawn is logged once per continuous episode lasting CFG.yawnMs, with no siren.
            if (!yawnFired && now - yawnSince >= CFG.yawnMs) {
                yawnFired = true; count["yawn"] = count["yawn"]!! + 1
                logEvent("yawn", if (bocaAbierta) "Bostezo" else "Bostezo (boca tapada)")
            }
        }

        // Cabeceo (mirada abajo sostenida).
        if (mirandoAbajo) {
            if (nodSince == 0.0) nodSince = now
            val durAb = now - nodSince
            val durOjos = if (closed) now - closedSince else 0.0
            if (!nodFired && ((closed && durOjos >= CFG.nodMs) || (gafas && durAb >= 1500))) {
                nodFired = true; microFired = true; count["nod"] = count["nod"]!! + 1
                alarmOn(20_000.0, now); critica()
                banner("⚠️ Cabeza caída con los ojos cerrados. ¡Despierta!", "bad")
                s.decir("¡Despierta! Detente apenas sea seguro.")
                logEvent("nod", if (gafas) "Cabeceo: cabeza caída ${abajoDeg.roundToInt()}° (ojos no visibles)"
                                  else "Cabeceo: cabeza abajo ${abajoDeg.roundToInt()}° con los ojos cerrados")
            }
            // Looking down with the eyes open for 3 s counts as a distraction, once per downward
            // episode.
            if (!nodFired && !abajoFired && !closed && durAb >= 3000) {
                abajoFired = true; count["distract"] = count["distract"]!! + 1
                banner("👀 Mira la vía", "warn"); s.decir("Mira la vía.")
                logEvent("distract", "Mirada abajo más de 3 segundos")
            }
        } else {
            // banner(null) clears whatever banner is shown. It is done only when no alarm is
            // sounding, so alarm text stays.
            if (abajoFired && !sonando) banner(null)
            nodSince = 0.0; nodFired = false; abajoFired = false
        }

        // Distracción lateral sostenida (log, sin sirena).
        if (abs(yDev) >= t.lado) {
            if (yawSince == 0.0) yawSince = now
            // Logs once per sideways episode after CFG.yawMs, without the siren.
            if (!yawFired && now - yawSince >= CFG.yawMs) {
                yawFired = true; count["distract"] = count["distract"]!! + 1
                banner("👀 Mira la vía", "warn"); s.decir("Mira la vía.")
                logEvent("distract", "Mirada fuera de la vía más de 3 segundos")
            }
        } else {
            if (yawFired && !sonando) banner(null)
            yawSince = 0.0; yawFired = false
        }

        // Fin de la alarma cuando ya pasó su plazo y los ojos están abiertos.
        if (!closed && !nodFired && sonando && now > alarmaHasta) { alarmOff(); banner(null) }

        info = Info(ear, r, mar, pDev, yDev, parp, jaw, jr, abajo, abajoDeg)
    }

    private fun gesto(g: Map<String, Float>, k: String) = (g[k] ?: 0f).toDouble()

    // ------------------------------------------------------------------ Tiempo real

    fun sinCara(now: Double) {
        // Called on frames without a face. Clearing info makes textoSensores report that no face
        // is seen.
        info = null
        // The warning fires once per absence longer than CFG.noFaceMs since the last face. closed
        // is cleared so the gap is not counted as a closure.
        if (now - lastFace > CFG.noFaceMs && !noFaceFired) {
            noFaceFired = true; count["noface"] = count["noface"]!! + 1
            banner("No veo tu cara: revisa el teléfono o la luz", "warn")
            s.decir("No veo tu cara. Revisa la posición del teléfono.")
            logEvent("noface", "Cara fuera de la cámara más de 5 segundos")
            closed = false
        }
        // An expired alarm also stops while no face is visible.
        if (sonando && now > alarmaHasta) alarmOff()
    }

    fun tick(now: Double) {
        // Timed banners are held while the siren sounds, so alarm text is not removed.
        if (bannerHasta > 0 && now > bannerHasta && !sonando) { banner = null; bannerHasta = 0.0 }
        if (base == null) return
        // PERCLOS is the fraction of closed samples in the window; 30 closed out of 300 gives 0.1.
        pc = if (samples.isEmpty()) 0.0 else samples.sumOf { it.second }.toDouble() / samples.size
        lb = longBlinks.count { now - it <= 5 * 60_000 }
        val ahoraMs = System.currentTimeMillis()
        // Event stamps are wall-clock, so ages here use currentTimeMillis, not `now`.
        val bostezos10 = events.count { it.type == "yawn" && ahoraMs - it.t <= 10 * 60_000 }
        val criticos30 = events.count { (it.type == "micro" || it.type == "nod") && ahoraMs - it.t <= 30 * 60_000 }
        // Weights: PERCLOS×300, 6 per long blink, 12 per recent yawn, 40 per critical event,
        // capped at 100. For example, pc 0.1, 2 long blinks and 1 yawn give 30+12+12 = 54. One
        // micro-sleep alone gives 40, which already reaches the middle category.
        level = min(100, (pc * 100 * 3 + lb * 6 + bostezos10 * 12 + criticos30 * 40).roundToInt())
        maxLevel = maxOf(maxLevel, level)
        // level is at most 100 and the last bound is 101, so an index is always found.
        val cat = NIVELES.indexOfFirst { level < it.first }
        // Only rises are announced, at most once per minute. levelCat is updated even when a rise
        // is not announced, so a missed rise is announced only if the level climbs again.
        if (cat > levelCat && now - lastLevelSay > 60_000) {
            lastLevelSay = now
            if (!sonando) s.decir(NIVELES[cat].third)
            // substring(3) removes the leading emoji, which is two UTF-16 chars, and the space
            // after it.
            logEvent("level", "Nivel: " + NIVELES[cat].second.substring(3), mapOf("cat" to cat))
        }
        levelCat = cat
    }

    fun textoNivel(): String = when {
        guia != null -> "🎓 Aprendiendo tu cara…"
        base == null -> "Calibrando…"
        else -> NIVELES[levelCat].second
    }

    /**
     * Closure duration is shown in seconds with one decimal and grows while the eyes stay shut.
     */
    fun textoOjos(now: Double): String? {
        if (base == null || guia != null) return null
        return when {
            gafas -> "🕶 ojos no visibles"
            closed -> "😑 cerrados ${"%.1f".format((now - closedSince) / 1000)} s"
            else -> "👁 abiertos"
        }
    }

    fun textoSensores(): String {
        val i = info ?: return "Sin cara en la cámara."
        val bs = base; val t = TH
        val cerrados = if (closed) " · CERRADOS" else ""
        return buildString {
            // r as a percent of the calibrated openness; 0.5 shows "50 %".
            append("apertura ojos: ${"%.3f".format(i.e)} (${(i.r * 100).roundToInt()} % de la normal)$cerrados\n")
            append("boca: ${f2(i.mo)}${if (bs != null) " (normal ${f2(bs.mar)})" else ""}\n")
            append("cabeza: arriba/abajo ${(i.pd ?: 0.0).roundToInt()}° · lados ${(i.yd ?: 0.0).roundToInt()}°\n")
            append("gesto de parpadeo: ${f2(i.parp)}${if (bs?.parp != null) " (normal ${f2(bs.parp)})" else ""}\n")
            append("mandíbula: ${f2(i.jaw)} · mentón ${f2(i.jr)}${if (bs != null) " (normal ${f2(bs.jr)})" else ""}\n")
            append("luz ojos/mejillas: ${f2(luz)}${if (perfil?.luz != null) " (calibrado ${f2(perfil?.luz)})" else ""}" +
                " · contraste ${contraste?.roundToInt() ?: "—"}${if (gafas) " · GAFAS OSCURAS" else ""}\n")
            append("mirada abajo: ${f2(i.miraAbajo)} · cabeza abajo ${i.abajo?.let { "${it.roundToInt()}°" } ?: "—"}" +
                "${if (t != null) " (umbral ${t.abajo.roundToInt()}°)" else ""}\n")
            append("umbrales: ${if (t != null) "${if (t.aprendido) "aprendidos" else "generales"}" +
                " · cierre ${f2(t.parpC)}${if (t.parpCAbajo != null) " (abajo ${f2(t.parpCAbajo)})" else ""}" else "—"}\n")
            append("parpadeos: $blinks · nivel ${level}/100")
        }
    }

    // ------------------------------------------------------------------ Guía (tutorial)

    class Guia {
        var i = 0
        var fase = "inicio"          // inicio → hablar → esperar → medir
        /**
         * −1 means the step timer restarts on the next frame after the voice finishes.
         */
        var desde = 0.0
        var intentos = 0
        /**
         * Consecutive frames on which the step's gesture was detected.
         */
        var seguidos = 0
        val datos = HashMap<String, MutableList<Muestra>>()
        /**
         * Keys of steps abandoned after repeated failed detection. Their data is ignored when the
         * profile is built.
         */
        val falla = HashSet<String>()
        /**
         * Reference values from the "frente" step, which the later detectors compare against.
         */
        var frente: Map<String, Double?> = emptyMap()
        /**
         * Sign of the yaw deviation measured at the left mirror. The "der" detector requires the
         * opposite sign.
         */
        var signoIzq = 0.0
    }

    var guia: Guia? = null

    private class Paso(
        val key: String,
        val txt: String,
        val medir: Double,                    // milisegundos de medición
        val repetir: String = "",             // mensaje que se repite si no se detecta el gesto
        val detecta: ((Muestra, Map<String, Double?>, Guia) -> Boolean)? = null,
    )

    /**
     * Order matters: "frente" must come first because every detector reads g.frente, and "izq"
     * must precede "der". For example, "cerrados" passes when the blink score rises 0.25 above the
     * front value or EAR falls under 75 % of it. A missing jr reference defaults to 99, which
     * fails that test.
     */
    private val GUIA = listOf(
        Paso("frente", "Vamos a calibrar. Si usas lentes, quítatelos por un momento. "
                + "Mira al frente, como cuando manejas, con los ojos abiertos, hasta el pitido.", 3000.0),
        Paso("cerrados", "Ahora cierra los ojos y mantenlos cerrados hasta que escuches el pitido.", 2500.0,
            "No veo tus ojos cerrados. Ciérralos bien y mantenlos así hasta el pitido.",
            { m, b, g -> (m.parp?.let { p -> b["parp"]?.let { bp -> p > bp + 0.25 } } ?: false) || m.e < (b["e"] ?: 0.0) * 0.75 }),
        Paso("bostezo", "Abre los ojos. Ahora abre la boca grande, como en un bostezo, hasta el pitido.", 1500.0,
            "Abre la boca más grande, como bostezando.",
            { m, b, g -> m.mo > (b["mo"] ?: 0.0) + 0.12 || (m.jaw?.let { j -> b["jaw"]?.let { bj -> j > bj + 0.25 } } ?: false) || m.jr > (b["jr"] ?: 99.0) * 1.06 }),
        Paso("abajo", "Cierra la boca. Mira abajo, al radio o al tablero, con los ojos abiertos, hasta el pitido.", 2000.0,
            "Baja un poco más la mirada, hacia el tablero.",
            { m, b, g -> abs(envolver(m.pitch - (b["pitch"] ?: 0.0))) > 10 }),
        Paso("izq", "Mira el espejo de la izquierda.", 1500.0,
            "Gira la cabeza hacia el espejo de la izquierda.",
            { m, b, g -> abs(envolver(m.yaw - (b["yaw"] ?: 0.0))) > 12 }),
        Paso("der", "Ahora mira el espejo de la derecha.", 1500.0,
            "Gira la cabeza hacia el espejo de la derecha.",
            { m, b, g -> val yw = envolver(m.yaw - (b["yaw"] ?: 0.0)); abs(yw) > 12 && sign(yw) != g.signoIzq }),
    )

    val pasosGuia: Int get() = GUIA.size

    /**
     * Counts finished steps plus the measured fraction of the current one. For example, step index
     * 2 of 6, halfway through measuring, gives (2+0.5)/6 ≈ 0.42.
     */
    fun progresoGuia(now: Double): Double {
        val g = guia ?: return 0.0
        val paso = GUIA[minOf(g.i, GUIA.size - 1)]
        val frac = if (g.fase == "medir") minOf(1.0, (now - g.desde) / paso.medir) else 0.0
        return (g.i + frac) / GUIA.size
    }

    /** Empieza el tutorial desde cero (primera vez o recalibrar). */
    fun empezarGuia() {
        // cuadro checks guia before base, so every frame now goes to the tutorial. base is rebuilt
        // when the tutorial ends.
        guia = Guia(); base = null; alarmOff()
    }

    private fun guiaPaso(m: Muestra, now: Double) {
        val g = guia ?: return
        val paso = GUIA[g.i]
        when (g.fase) {
            "inicio" -> {
                // The step is shown and spoken once. hablarPaso sets fase to "hablar" so this
                // branch is not repeated.
                banner("🎓 Paso ${g.i + 1} de ${GUIA.size} · ${paso.txt}", "warn")
                hablarPaso(g, paso, paso.txt)
                return
            }
            "hablar" -> return   // mientras la voz habla, no se mide
        }
        // The first frame after the speech callback starts the timer.
        if (g.desde < 0) g.desde = now

        if (g.fase == "esperar") {
            // Only steps with a detector reach "esperar", because hablarPaso chooses that phase
            // only when detecta exists.
            val ok = paso.detecta!!.invoke(m, g.frente, g)
            g.seguidos = if (ok) g.seguidos + 1 else 0
            // Five consecutive detected frames are needed, so a single noisy frame does not start
            // the measurement. Data gathered earlier for the step is discarded.
            if (g.seguidos >= 5) { g.fase = "medir"; g.desde = now; g.datos[paso.key] = mutableListOf(); return }
            // After 7 s without detection the prompt is repeated up to twice, each time restarting
            // the timer. After that the step is marked failed and skipped.
            if (now - g.desde > 7000) {
                if (g.intentos < 2) { g.intentos += 1; hablarPaso(g, paso, paso.repetir) }
                else { g.falla.add(paso.key); siguiente(g, paso) }
            }
            return
        }
        g.datos.getOrPut(paso.key) { mutableListOf() }.add(m)   // fase == medir
        if (now - g.desde >= paso.medir) { s.pitido(); siguiente(g, paso) }
    }

    /**
     * The guia === g check ignores a late speech callback from a tutorial that has since ended or
     * restarted.
     */
    private fun hablarPaso(g: Guia, paso: Paso, texto: String) {
        g.fase = "hablar"
        s.decir(texto) {
            if (guia === g) { g.fase = if (paso.detecta != null) "esperar" else "medir"; g.desde = -1.0; g.seguidos = 0; g.datos[paso.key] = mutableListOf() }
        }
    }

    private fun columna(g: Guia, seccion: String, campo: String): List<Double> =
        g.datos[seccion].orEmpty().mapNotNull { it.v(campo) }

    private fun siguiente(g: Guia, paso: Paso) {
        if (paso.key == "frente") {
            // Eye openness uses the 75th percentile and the rest use medians, matching baseDe.
            val col = columna(g, "frente", "e")
            g.frente = mapOf("e" to (if (col.isEmpty()) null else pctl(col, 0.75)),
                "parp" to mediana(columna(g, "frente", "parp")),
                "mo" to mediana(columna(g, "frente", "mo")),
                "jaw" to mediana(columna(g, "frente", "jaw")),
                "jr" to mediana(columna(g, "frente", "jr")),
                "pitch" to mediana(columna(g, "frente", "pitch")),
                "yaw" to mediana(columna(g, "frente", "yaw")))
        }
        if (paso.key == "izq" && columna(g, "izq", "yaw").isNotEmpty()) {
            g.signoIzq = sign(envolver(mediana(columna(g, "izq", "yaw"))!! - (g.frente["yaw"] ?: 0.0)))
        }
        // Moving to the next step resets attempts. Passing the last step saves the profile.
        g.i += 1; g.intentos = 0; g.fase = "inicio"
        if (g.i < GUIA.size) return
        guardarTutorial(g, paso)
    }

    private fun guardarTutorial(g: Guia, paso: Paso) {
        val b = g.frente
        // A tiny fallback avoids dividing by zero when no eye reference exists.
        val e0 = b["e"] ?: 1e-6
        // A step is usable only if it was not abandoned and produced samples.
        val okCerrados = "cerrados" !in g.falla && columna(g, "cerrados", "e").isNotEmpty()
        val okBostezo = "bostezo" !in g.falla && columna(g, "bostezo", "jr").isNotEmpty()
        val dParp = if (okCerrados && b["parp"] != null && columna(g, "cerrados", "parp").isNotEmpty())
            (mediana(columna(g, "cerrados", "parp"))!! - b["parp"]!!) else null
        val dJaw = if (okBostezo && b["jaw"] != null && columna(g, "bostezo", "jaw").isNotEmpty())
            (pctl(columna(g, "bostezo", "jaw"), 0.8) - b["jaw"]!!) else null
        // Ratio of closed-eye to open-eye openness; 1.0 when there is no usable data. For example,
        // 0.12/0.30 gives 0.4.
        val rc = if (okCerrados) mediana(columna(g, "cerrados", "e"))!! / e0 else 1.0
        // Yawn deltas use the 80th percentile so the widest part of the gesture dominates.
        val dMar = if (okBostezo) pctl(columna(g, "bostezo", "mo"), 0.8) - (b["mo"] ?: 0.0) else 0.0
        val rJr = if (okBostezo) pctl(columna(g, "bostezo", "jr"), 0.8) / (b["jr"] ?: 1e-6) else 1.0
        // Gesto de parpadeo mirando abajo (solo si hubo mediciones).
        val dParpAbajo = if (b["parp"] != null && columna(g, "abajo", "parp").isNotEmpty())
            (mediana(columna(g, "abajo", "parp"))!! - b["parp"]!!) else null
        val luzCal = mediana(columna(g, "frente", "luz"))
        // Signed pitch change when looking down; its sign later sets the learned "down" direction.
        val dPitchAb = if (columna(g, "abajo", "pitch").isNotEmpty())
            envolver(mediana(columna(g, "abajo", "pitch"))!! - (b["pitch"] ?: 0.0)) else 0.0
        var yawEspejo = 0.0
        // The larger of the two mirror deviations.
        for (l in listOf("izq", "der")) if (columna(g, l, "yaw").isNotEmpty())
            yawEspejo = maxOf(yawEspejo, abs(envolver(mediana(columna(g, l, "yaw"))!! - (b["yaw"] ?: 0.0))))

        // The eyes count as learned only if closing made a clear difference: a blink-score rise
        // over 0.25 or EAR below 70 %.
        val okOjos = okCerrados && ((dParp != null && dParp > 0.25) || rc < 0.7)
        val okBostezo2 = okBostezo && (dMar > 0.15 || (dJaw ?: 0.0) > 0.25 || rJr > 1.06)

        val nuevo = Perfil(System.currentTimeMillis(), rc, dParp, dParpAbajo, dMar, dJaw, rJr,
            luzCal, dPitchAb, yawEspejo, okOjos, okBostezo2)
        // The profile is saved and applied at once.
        s.guardarPerfil(nuevo); perfil = nuevo
        // Cleared before base is set, so the next frame takes the normal path.
        guia = null
        val c = HashMap<String, MutableList<Double>>()
        // "frente" has no detector, so it always measures and holds at least the frame that set
        // desde. That keeps baseDe's !! lookups satisfied.
        for (m in g.datos["frente"].orEmpty()) for (campo in Muestra.CAMPOS) m.v(campo)?.let { c.getOrPut(campo) { mutableListOf() }.add(it) }
        base = baseDe(c); TH = umbrales(base!!, nuevo)
        val faltan = listOfNotNull(if (!nuevo.okOjos) "tus ojos cerrados" else null,
            if (!nuevo.okBostezo) "el bostezo" else null)
        val resumen = if (faltan.isNotEmpty())
            "Listo, pero no pude distinguir bien ${faltan.joinToString(" ni ")}: para eso uso los " +
                "valores generales. Puedes volver a calibrar con más luz." else "Listo, aprendí tu cara."
        // The expiry is anchored at the end of the last measurement (desde + medir), because no
        // `now` reaches this method.
        banner("✅ ${resumen} Ya puedes ponerte los lentes. Buen viaje.", if (faltan.isNotEmpty()) "warn" else "ok", 6000.0, paso.medir + g.desde)
        s.decir("$resumen Ya puedes ponerte los lentes. Buen viaje.")
    }

    /**
     * The 75th percentile of eye openness gives a wide-open reference. Blink and jaw stay null
     * when no blendshapes were seen.
     */
    private fun baseDe(c: Map<String, List<Double>>) = Base(
        pctl(c["e"]!!, 0.75), pctl(c["mo"]!!, 0.5), pctl(c["pitch"]!!, 0.5),
        pctl(c["yaw"]!!, 0.5), pctl(c["jr"]!!, 0.5), mediana(c["parp"]), mediana(c["jaw"]))

    /**
     * Defaults: with base.parp 0.1, parpC = max(0.5, 0.4) = 0.5 and parpA = max(0.35, 0.25) =
     * 0.35. Each learned override applies only if its gesture was verified.
     */
    private fun umbrales(base: Base, perfil: Perfil?): Umbrales {
        // Valores generales; se ajustan con el perfil aprendido si lo hay.
        val t = Umbrales(CFG.closeR, CFG.openR, max(0.50, (base.parp ?: 0.0) + 0.30),
            max(0.35, (base.parp ?: 0.0) + 0.15), null,
            base.mar + CFG.yawnRise, 0.45,
            max(0.45, (base.jaw ?: 0.0) + 0.35), base.jr * 1.12,
            CFG.nodDeg, 0.0, CFG.yawDeg, perfil != null)
        if (perfil == null) return t
        val parpBase = base.parp
        val dParp = perfil.dParp
        val dParpAb = perfil.dParpAbajo
        if (perfil.okOjos) {
            // rc 0.4 gives closeR 0.4+0.6·0.45 = 0.67 and openR 0.4+0.6·0.7 = 0.82.
            if (perfil.rc < 0.85) { t.closeR = perfil.rc + (1 - perfil.rc) * 0.45; t.openR = perfil.rc + (1 - perfil.rc) * 0.7 }
            if (parpBase != null && dParp != null && dParp > 0.20) {
                // With base 0.1 and dParp 0.6, parpC becomes 0.4 (halfway) and parpA 0.28.
                t.parpC = parpBase + dParp * 0.5; t.parpA = parpBase + dParp * 0.3
            }
            // Umbral de cierre con la cabeza abajo: entre lo medido mirando abajo y el
            // cierre completo, sin bajar del umbral de cierre normal.
            if (parpBase != null && dParpAb != null && dParp != null) {
                // With base 0.1, dParp 0.6, dParpAbajo 0.3 and parpC 0.4, the inner value is
                // 0.1+0.3+0.3·0.5 = 0.55. That is at least parpC, and the cap is 0.61, so the
                // result is 0.55.
                t.parpCAbajo = min(parpBase + dParp * 0.85,
                    max(t.parpC, parpBase + dParpAb + max(0.10, dParp - dParpAb) * 0.5))
            }
        }
        if (perfil.okBostezo) {
            // A clear learned mouth rise makes the absolute floor unnecessary.
            if (perfil.dMar > 0.15) { t.mar = base.mar + perfil.dMar * 0.5; t.marMin = 0.0 }
            val dj = perfil.dJaw; if (dj != null && dj > 0.20) t.jaw = (base.jaw ?: 0.0) + dj * 0.5
            // rJr 1.2 gives a threshold of 1.1 × the base.
            if (perfil.rJr > 1.06) t.jr = base.jr * (1 + (perfil.rJr - 1) * 0.5)
        }
        // A pitch change of at least 8° fixes the direction. For example, −25 gives signo −1 and a
        // threshold of max(10, 15) = 15°.
        if (abs(perfil.dPitchAbajo) >= 8) {
            t.signo = sign(perfil.dPitchAbajo)
            t.abajo = max(10.0, abs(perfil.dPitchAbajo) * 0.6)
        }
        // A learned mirror yaw of 40 gives 44°, with a minimum of 30.
        if (perfil.yawEspejo >= 15) t.lado = max(30.0, perfil.yawEspejo * 1.1)
        return t
    }

    // ------------------------------------------------------------------ Informe

    fun informe(): String {
        // Until fin is set, the report runs to the current time and says the shift is in progress.
        val finL = fin ?: System.currentTimeMillis()
        val hora = SimpleDateFormat("HH:mm:ss", Locale("es", "CO"))
        val fecha = SimpleDateFormat("d/M/yyyy HH:mm", Locale("es", "CO"))
        val lineas = mutableListOf(
            "INFORME DE FATIGA · TURNO",
            "Conductor: ${conductor.ifBlank { "—" }} · Placa: ${placa.ifBlank { "—" }}",
            "Inicio: ${fecha.format(t0)}${fin?.let { " · Fin: ${fecha.format(it)}" } ?: " · (en curso)"}",
            "Duración monitoreada: ${fmtT(finL - t0)} · Pausas registradas: ${pauses.size}",
            "Microsueños: ${count["micro"]} · Cabeceos: ${count["nod"]} · Bostezos: ${count["yawn"]} " +
                "· Distracciones: ${count["distract"]} · Cara fuera de cámara: ${count["noface"]}",
            "Nivel máximo de fatiga: $maxLevel/100 (" +
                (NIVELES.firstOrNull { maxLevel < it.first } ?: NIVELES[2]).second.substring(3) + ")",
            "", "Eventos:")
        if (events.isEmpty()) lineas.add(" (ninguno)")
        else events.forEach { lineas.add(" ${hora.format(it.t)} · ${it.txt}") }
        lineas.add("")
        lineas.add("Generado en el teléfono del conductor; no se grabó video.")
        return lineas.joinToString("\n")
    }

    companion object {
        /**
         * Each entry is (exclusive upper bound, label, spoken text). Bounds must ascend for the
         * indexOfFirst lookups.
         */
        val NIVELES = listOf(
            Triple(35, "🟢 Alerta", ""),
            Triple(65, "🟡 Cansancio: planea una pausa pronto",
                "Se nota cansancio. Planea una pausa en el próximo lugar seguro."),
            Triple(101, "🔴 Fatiga alta: detente y descansa",
                "Fatiga alta. Detente y descansa apenas sea seguro."))

        /**
         * Written into every saved profile; Perfil.de rejects any other value.
         */
        const val PERFIL_V = 2
    }
}
