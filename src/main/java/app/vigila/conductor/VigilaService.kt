/*
 * Runs the drowsiness watch as a foreground service, turning front-camera frames and location
 * fixes into calls on a Motor and publishing its state to the screen, the notifications and the
 * network. Frames are throttled and rotated on hiloCamara, then parked in cuadrosPendientes under
 * their capture time. DetectorCara results hop to hilo, which pairs each result with its own
 * frame, feeds Motor and draws a thumbnail. The same single-threaded hilo runs a 250 ms tick for
 * display, notification and telemetry, so Motor is only touched from that thread. Start goes
 * onStartCommand → arrancar on hilo → camera and location on the main looper, and shutdown goes
 * terminarAhora on hilo → cerrarTodo on main → stopSelf.
 */
package app.vigila.conductor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * Servicio en primer plano que corre la vigilancia: cámara, motor, ubicación
 * y avisos.
 */
class VigilaService : LifecycleService(), Salida {

    // Hilo de fondo del cálculo. Todas las fuentes entran al motor pasando por aquí.
    val hilo: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Separate thread for the camera analyzer, so bitmap conversion and rotation never delay ticks
     * or motor work on hilo.
     */
    private val hiloCamara = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler used for the wake lock, camera binding, location, teardown and the
     * delayed stopSelf.
     */
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Stays null before arrancar and after terminarAhora. tick, procesar and orden do nothing
     * while it is null, and onStartCommand uses null to decide whether to start.
     */
    var motor: Motor? = null
    private lateinit var sonido: Sonido
    /**
     * Created in abrirCamara, then closed and set back to null in cerrarTodo.
     */
    private var detector: DetectorCara? = null
    private var camara: ProcessCameraProvider? = null
    private var bloqueo: PowerManager.WakeLock? = null
    private var lm: LocationManager? = null

    /**
     * Latest accepted fix from escucha. base reads it to add position fields to every outgoing
     * message.
     */
    private var pos: Location? = null
    /** Última posición enviada al servidor en este turno, para mandar solo cambios. */
    private var posEnviada: Location? = null
    /**
     * Wall-clock milliseconds of the last position send. It is only read while posEnviada is
     * non-null.
     */
    private var posEnviadaT = 0L
    /** Cuadros pendientes de análisis, clave = instante de captura. */
    private val cuadrosPendientes = ConcurrentHashMap<Long, Bitmap>()
    /**
     * Size of the last frame paired with a result. It starts at 1.0 so Motor never receives a zero
     * size before the first frame.
     */
    private var anchoImg = 1.0
    private var altoImg = 1.0
    private val pinta = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Status line shown on screen, and gpsMal marks it as a warning. escucha, ubicacion and the
     * rejection callback all set it.
     */
    private var gps: String? = null
    private var gpsMal = false
    /**
     * Shown on screen and, when set, it replaces every other text in the ongoing notification.
     */
    private var error: String? = null
    private var token: String? = null
    /**
     * Gates all telemetry: evento drops events, location is never requested and the periodic sends
     * are skipped while this is false.
     */
    private var avisos = false
    /**
     * Counts 250 ms ticks, so a multiple of 60 comes about every 15 s and a multiple of 240 about
     * every 60 s.
     */
    private var ticks = 0
    /** The tick loop of the running turn, cancelled when the turn ends. */
    private var bucle: ScheduledFuture<*>? = null

    /**
     * Frame-rate state: cuadros counts results since ventana, fps holds the last rate, and a
     * ventana of 0.0 means no window has started yet.
     */
    private var cuadros = 0
    private var fps = 0
    private var ventana = 0.0
    /**
     * Throttle timestamps on the reloj scale, for the notification refresh (1 s) and the screen
     * thumbnail (70 ms).
     */
    private var ultimaNotif = 0.0
    private var ultimaImagen = 0.0
    /**
     * Set by alertaCritica and cleared in tick once Motor has no pending acciones, which also
     * cancels the alarm notification.
     */
    private var alarmaVisible = false
    /** Instante de la última medida de luz de los ojos. */
    private var luzT = 0.0

    /**
     * Monotonic milliseconds with a sub-millisecond fraction that keep counting through deep
     * sleep, e.g. 1,500,250,000 ns → 1500.25. Motor timestamps use this clock, while telemetry
     * uses wall-clock time.
     */
    fun reloj(): Double = SystemClock.elapsedRealtimeNanos() / 1e6

    /**
     * Publishes instancia for the companion's orden and creates both channels before any
     * notification can be posted.
     */
    override fun onCreate() {
        super.onCreate()
        instancia = this
        Almacen.iniciar(this)
        crearCanales()
        sonido = Sonido(this)
    }

    /**
     * Dispatches on the intent action. A pause or stop only reaches Motor through hilo, and any
     * other start promotes the service to foreground before doing anything else.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACCION_PAUSA -> orden { m, t -> m.accionA(t) }
            ACCION_DETENER -> hilo.execute { terminarAhora() }
            else -> {
                // On API 30+ the camera type is always declared and the location type only
                // when a location permission is held; older versions pass 0.
                val tipos =
                    if (Build.VERSION.SDK_INT >= 30) {
                        var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        val ubic =
                            permiso(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                permiso(Manifest.permission.ACCESS_COARSE_LOCATION)
                        if (ubic) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        t
                    } else {
                        0
                    }
                // Promotes the service right away with a placeholder text, as a service
                // started through startForegroundService must call startForeground promptly.
                ServiceCompat.startForeground(this, ID_NOTIF, notificacion("Preparando la cámara…"), tipos)
                // The null check keeps repeated plain starts from building a second Motor. It runs
                // on hilo, after any setup already queued there, as setup itself does.
                hilo.execute { if (motor == null) arrancar() }
            }
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun permiso(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs on hilo. It builds the Motor, decides whether telemetry is allowed, then starts the
     * camera, location and the tick loop.
     */
    private fun arrancar() {
        // Passes the current reloj() value, the trimmed driver name and the trimmed, upper-cased
        // plate.
        motor = Motor(
            this, Almacen.perfil, reloj(),
            Almacen.conductor.trim(), Almacen.placa.trim().uppercase()
        )
        token = Almacen.token
        // Telemetry needs a stored token, Almacen.autorizo(token) returning true and a phone state
        // other than "pendiente".
        avisos = token != null && Almacen.autorizo(token!!) && Almacen.estadoTelefono != "pendiente"
        // When Red reports the phone as rejected, telemetry stops for the rest of the turn and the
        // status line becomes a warning.
        Red.alRechazarTelefono = {
            avisos = false
            gps = "📱 Este teléfono no está aprobado para el vehículo: no se avisa a nadie"
            gpsMal = true
        }

        // Calibración solo la primera vez; "Recalibrar" la vuelve a pedir a propósito.
        val m = motor!!
        // The guide starts when no profile is stored or a recalibration was requested.
        // guardarPerfil later clears that request.
        if (m.perfil == null || Almacen.recalibrar) m.empezarGuia()
        else decir("Turno iniciado. Mira la vía con los ojos abiertos unos segundos.", null)

        // Pantalla apagada en el bolsillo NO puede dormir la vigilancia.
        principal.post {
            // A partial wake lock keeps the CPU running with the screen off. The 16 h timeout
            // (57,600,000 ms) releases it even if cerrarTodo never runs.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            bloqueo = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vigila:turno").apply { acquire(16 * 60 * 60 * 1000L) }
            // The camera and location are set up on the main thread, after the Motor already
            // exists, so early results find it.
            abrirCamara()
            if (avisos) ubicacion()
        }
        // The start event is queued through evento and the queue is drained at once.
        if (avisos) {
            evento("start", "Turno iniciado")
            Red.vaciar()
        }
        // Cuadros y ticks en UN solo hilo: el contador nunca carrera con
        // el análisis.
        bucle = hilo.scheduleWithFixedDelay(
            { runCatching { tick() } },
            250, 250, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Runs on the main thread. It loads the detector first and gives up without opening the camera
     * if that fails.
     */
    private fun abrirCamara() {
        val res = runCatching {
            // Results are handed to hilo for processing, and detector errors only set the
            // on-screen error text.
            detector = DetectorCara(
                this,
                { r -> hilo.execute { procesar(r) } },
                { e -> error = e }
            )
        }
        if (res.isFailure) {
            error = "No se pudo cargar el modelo: ${res.exceptionOrNull()?.message}"
            return
        }
        // The provider future completes asynchronously, and binding happens in a listener on the
        // main executor.
        val fut = ProcessCameraProvider.getInstance(this)
        fut.addListener({
            try {
                val prov = fut.get()
                camara = prov
                // Asks for 640×480 and falls back to the closest higher size, then to a lower one.
                val select = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(640, 480),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    ).build()
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy. RGBA
                // output lets toBitmap convert frames directly.
                val analisis = ImageAnalysis.Builder()
                    .setResolutionSelector(select)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                analisis.setAnalyzer(hiloCamara) { img ->
                    runCatching {
                        // This uptime value is the frame's key, and procesar looks the frame up by
                        // r.tiempoMs, so the detector must echo the time it was given. It is a
                        // different clock from reloj.
                        val ahora = SystemClock.uptimeMillis()
                        // Como mucho un cuadro cada 45 ms al detector.
                        if (ahora - ultimoEnvio >= 45) {
                            ultimoEnvio = ahora
                            val orig = img.toBitmap()
                            // Rotating by rotationDegrees makes the bitmap upright. With 90° a
                            // 640×480 frame becomes 480×640.
                            val rot = img.imageInfo.rotationDegrees
                            val bmp =
                                if (rot != 0) Bitmap.createBitmap(
                                    orig, 0, 0, orig.width, orig.height,
                                    Matrix().apply { postRotate(rot.toFloat()) }, true
                                ) else orig
                            // Si un resultado no llega nunca, sus datos se van.
                            cuadrosPendientes.keys.filter { it < ahora - 2000 }
                                .forEach { cuadrosPendientes.remove(it) }
                            cuadrosPendientes[ahora] = bmp
                            detector?.analizar(bmp, ahora)
                        }
                    }
                    // Closed even when the block above failed, since the analyzer receives no new
                    // image until the current one is closed.
                    img.close()
                }
                // Clearing earlier bindings first means a repeated open does not bind twice.
                // Binding to the service lifecycle stops the camera when the service is destroyed.
                prov.unbindAll()
                prov.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analisis)
                error = null
            } catch (e: Exception) {
                error = "No se pudo abrir la cámara: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Análisis (hilo de la cámara) → evaluación (hilo del motor). */
    private fun procesar(r: Medidas) {
        // Runs on hilo, and does nothing once the turn has ended.
        val m = motor ?: return
        val t = reloj()
        // La miniatura llega con el resultado MISMO: es el cuadro que se
        // analizó. Ni un cuadro más vivo, ni uno más viejo que los ojos.
        val bmp = cuadrosPendientes.remove(r.tiempoMs)
        // Results are taken as arriving in capture order, so every frame older than this result
        // can no longer be claimed and is dropped.
        cuadrosPendientes.keys.filter { it < r.tiempoMs }.forEach { cuadrosPendientes.remove(it) }
        if (bmp != null) {
            anchoImg = bmp.width.toDouble()
            altoImg = bmp.height.toDouble()
        }
        // Frame rate over windows of at least 1 s, e.g. 18 results in 1200 ms → 18 × 1000 / 1200 =
        // 15.
        cuadros++
        if (ventana == 0.0) ventana = t
        if (t - ventana >= 1000.0) {
            fps = (cuadros * 1000 / (t - ventana)).roundToInt()
            cuadros = 0
            ventana = t
        }
        // A result with no points counts as a frame without a face.
        if (r.puntos.isEmpty()) {
            m.sinCara(t)
        } else {
            // Luminosidad de los ojos: una vez por segundo.
            var luz: Pair<Double, Double>? = null
            // Eye brightness is measured at most once per second and only when the frame was
            // found. A failed measurement is passed on as null.
            if (bmp != null && t - luzT > 1000.0) {
                luzT = t
                luz = runCatching { luzOjos(bmp, r.puntos) }.getOrNull()
            }
            m.cuadro(r.puntos, r.matriz, r.gestos, anchoImg, altoImg, t, luz)
        }
        // Miniatura para la pantalla, como mucho una cada 70 ms.
        if (Estado.pantallaVisible && bmp != null && t - ultimaImagen > 70) {
            ultimaImagen = t
            Estado.imagen(miniatura(bmp, r.puntos, m.closed))
        }
    }

    /**
     * Brillo medio de los ojos relativo al de una zona de referencia de la
     * cara, y la dispersión del brillo de los ojos, sobre un cuadro reducido
     * a 240 px de ancho.
     */
    private fun luzOjos(bmp: Bitmap, p: List<FloatArray>): Pair<Double, Double> {
        // Scales to 240 px wide and keeps the aspect ratio, e.g. 480×640 → 240×320. max(1, …)
        // keeps the height at least 1.
        val ancho = 240
        val alto = max(1, ((bmp.height * ancho).toDouble() / bmp.width).roundToInt())
        val chico = Bitmap.createScaledBitmap(bmp, ancho, alto, true)
        val px = IntArray(alto * ancho)
        chico.getPixels(px, 0, ancho, 0, 0, ancho, alto)
        // Eye samples come from two boxes with a 1 px pad around fixed point groups, and reference
        // samples from two 4 px boxes around single points. Each list holds per-pixel luminances.
        val ojos = luminancias(ancho, alto, px, caja(ancho, alto, p, intArrayOf(33, 133, 159, 145), 1.0)) +
            luminancias(ancho, alto, px, caja(ancho, alto, p, intArrayOf(263, 362, 386, 374), 1.0))
        val referencia = luminancias(ancho, alto, px, caja(ancho, alto, p, intArrayOf(50), 4.0)) +
            luminancias(ancho, alto, px, caja(ancho, alto, p, intArrayOf(280), 4.0))
        val media = ojos.average()
        var suma = 0.0
        for (v in ojos) {
            val d = v - media
            suma += d * d
        }
        // Population standard deviation. With no samples the sum stays 0 and max(1, …) keeps the
        // divisor at 1, giving 0.
        val desv = sqrt(suma / max(1, ojos.size))
        val mediaRef = referencia.average()
        // An empty or all-black reference falls back to 1.0, so the ratio below never divides by
        // zero or NaN.
        val ref = if (mediaRef.isNaN() || mediaRef == 0.0) 1.0 else mediaRef
        // Returns the eye/reference ratio and the eye spread, e.g. eyes 90 and reference 120 →
        // 0.75. With no eye samples the ratio is 0.
        return (if (!media.isNaN()) media / ref else 0.0) to desv
    }

    /**
     * Scales to 360 px wide and treats each point as fractions of width and height. Eye points are
     * drawn red when closed and green otherwise, and four fixed points in amber.
     */
    private fun miniatura(bmp: Bitmap, p: List<FloatArray>, cerrados: Boolean): Bitmap {
        val ancho = 360
        val altoD = ((bmp.height * ancho).toDouble() / bmp.width).roundToInt()
        val out = Bitmap.createScaledBitmap(bmp, ancho, altoD, true).copy(Bitmap.Config.ARGB_8888, true)
        val cv = Canvas(out)
        if (p.isNotEmpty()) {
            pinta.color = if (cerrados) Color.rgb(239, 68, 68) else Color.rgb(47, 191, 113)
            for (i in Geo.R_EYE + Geo.L_EYE) cv.drawCircle(p[i][0] * ancho, p[i][1] * altoD, 3.5f, pinta)
            pinta.color = Color.rgb(240, 179, 60)
            for (i in intArrayOf(13, 14, 61, 291)) cv.drawCircle(p[i][0] * ancho, p[i][1] * altoD, 3.5f, pinta)
        }
        return out
    }

    /**
     * Runs every 250 ms on hilo. It advances Motor, then publishes a full Vista, refreshes the
     * notification and paces telemetry.
     */
    private fun tick() {
        val m = motor ?: return
        val t = reloj()
        m.tick(t)
        ticks++
        if (m.acciones == null && alarmaVisible) {
            alarmaVisible = false
            getSystemService(NotificationManager::class.java).cancel(ID_ALARMA)
        }
        val guia = m.guia != null
        Estado.publicar(
            Vista(
                vigilando = true,
                banner = m.banner,
                bannerTipo = m.bannerTipo,
                nivelTxt = m.textoNivel(),
                nivel = if (guia) (m.progresoGuia(t) * 100).roundToInt() else if (m.base != null) maxOf(4, m.level) else 0,
                nivelCat = if (guia || m.base == null) 3 else m.levelCat,
                ojos = m.textoOjos(t),
                ojosCerrados = m.closed,
                acciones = m.acciones,
                micro = m.count["micro"]!!,
                cabeceos = m.count["nod"]!!,
                bostezos = m.count["yawn"]!!,
                lentos = m.lb,
                perclos = (m.pc * 100).roundToInt(),
                tiempo = fmtT(System.currentTimeMillis() - m.t0),
                sensores = m.textoSensores() + "\ncuadros por segundo: $fps",
                informe = m.informe(),
                gps = gps,
                gpsMal = gpsMal,
                cuadros = fps,
                error = error
            )
        )
        // El aviso de Android refleja lo mismo que la pantalla, al día.
        if (t - ultimaNotif > 1000) {
            ultimaNotif = t
            // The text is the error if there is one, else the banner, else the eye and level texts
            // joined with " · " with nulls skipped.
            val caja = error ?: m.banner ?: listOfNotNull(m.textoOjos(t), m.textoNivel()).joinToString(" · ")
            getSystemService(NotificationManager::class.java).notify(ID_NOTIF, notificacion(caja))
        }
        // ticks viene del MISMO hilo que los cuadros.
        if (avisos && ticks % 60 == 0) { // ~ cada 15 s
            enviarPos(m)
            // El pulso se manda directo, fuera de la cola.
            if (ticks % 240 == 0) Red.directo(base("beat", m))
            Red.vaciar() // drena la cola
        }
    }

    // ----- Telemetría --------------------------------------------------------

    private fun base(tipo: String, m: Motor?) = JSONObject().apply {
        put("t", token)
        put("tipo", tipo)
        put("ts", System.currentTimeMillis())
        m?.let { put("nivel", it.level) }
        pos?.let {
            put("lat", it.latitude)
            put("lng", it.longitude)
            put("acc", it.accuracy.roundToInt())
            if (it.hasSpeed()) put("vel", (it.speed * 3.6).roundToInt())
        }
    }

    /** Distancia en metros entre dos puntos (suficiente a estas escalas). */
    private fun metros(a: Location, b: Location): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val lat = Math.toRadians((a.latitude + b.latitude) / 2)
        return r * Math.hypot(dLng * Math.cos(lat), dLat)
    }

    /**
     * Manda la posición solo si el vehículo se movió lo suficiente o si pasó
     * bastante tiempo desde el último envío.
     */
    private fun enviarPos(m: Motor) {
        val l = pos ?: return
        val t = System.currentTimeMillis()
        val ultima = posEnviada
        val distancia = if (ultima != null) metros(ultima, l) else Double.MAX_VALUE
        val dt = if (ultima != null) t - posEnviadaT else Long.MAX_VALUE
        // Manda si pasaron 30 s, o si pasaron 10 s y se movió más de 25 m.
        if (dt < 30_000 && (dt < 10_000 || !(distancia > 25.0))) return
        // The last-sent state is updated before the network call. The failure callback clears it,
        // so the next check treats the send as never made and sends at once.
        posEnviada = l
        posEnviadaT = t
        Red.directo(base("pos", m)) { // restaura si el envío falló
            posEnviada = null
        }
    }

    /**
     * Runs on the main looper for both providers. Example: previous accuracy 10 m and new 45 m →
     * 45 > 40, so the fix is rejected unless it is more than 15 s newer. The status line updates
     * even for rejected fixes.
     */
    private val escucha = LocationListener { l: Location ->
        // Acepta el punto si no es mucho menos preciso que el anterior, o si
        // el anterior ya tiene más de 15 s.
        val vieja = pos
        if (vieja == null ||
            l.accuracy <= vieja.accuracy + 30 ||
            l.time - vieja.time > 15_000
        ) {
            pos = l
        }
        val velTxt = if (l.hasSpeed()) " · ${(l.speed * 3.6).roundToInt()} km/h" else ""
        gps = "📍 Ubicación en vivo activa$velTxt"
        gpsMal = false
    }

    /**
     * Read and written only by the camera analyzer. Volatile makes each write visible to the next
     * analyzer call.
     */
    @Volatile
    private var ultimoEnvio = 0L

    /**
     * Runs on the main thread. It asks each enabled provider for updates at least 5 s apart with
     * no distance filter, and the status stays "searching" until escucha gets a first fix.
     */
    private fun ubicacion() {
        if (!permiso(Manifest.permission.ACCESS_FINE_LOCATION) && !permiso(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            gps = "⚠️ Ubicación bloqueada: actívala para que tu supervisor te vea en el mapa"
            gpsMal = true
            return
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.lm = lm
        gps = "⚠️ Buscando señal GPS…"
        gpsMal = true
        // Each provider is wrapped on its own, so a failure on one still lets the other register.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { prov ->
            runCatching {
                if (lm.isProviderEnabled(prov))
                    lm.requestLocationUpdates(prov, 5000, 0f, escucha, Looper.getMainLooper())
            }
        }
    }

    // ----- Salida del motor --------------------------------------------------

    override fun decir(texto: String, fin: (() -> Unit)?) {
        // The completion callback is moved onto hilo, so Motor code resumed after speech keeps to
        // its own thread.
        sonido.decir(texto, fin?.let { f -> { hilo.execute { f() } } })
    }

    override fun sirena(on: Boolean) = sonido.sirena(on)

    override fun pitido() = sonido.pitido()

    override fun guardarPerfil(p: Perfil) {
        // Clearing recalibrar means the next turn skips the guide, because a profile now exists.
        Almacen.perfil = p
        Almacen.recalibrar = false
    }

    /**
     * Events are dropped while telemetry is off. The id joins base-36 milliseconds with a random
     * 4-digit number, and extra keys overwrite base keys of the same name.
     */
    override fun evento(tipo: String, txt: String, extra: Map<String, Any?>) {
        if (!avisos) return
        val j = base(tipo, motor)
        j.put("id", System.currentTimeMillis().toString(36) + (1000..9999).random())
        j.put("conductor", Almacen.conductor.trim())
        j.put("txt", txt)
        extra.forEach { (k, v) -> j.put(k, v) }
        Red.encolar(j)
    }

    /**
     * Request codes 2–4 differ from the 0 and 1 used by notificacion, so these PendingIntents stay
     * separate from the ongoing notification's. Pause goes through orden to accionA, and stop goes
     * to terminarAhora.
     */
    override fun alertaCritica() {
        alarmaVisible = true
        val abrir = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val pausa = PendingIntent.getService(
            this, 3, Intent(this, VigilaService::class.java).setAction(ACCION_PAUSA),
            PendingIntent.FLAG_IMMUTABLE
        )
        val detener = PendingIntent.getService(
            this, 4, Intent(this, VigilaService::class.java).setAction(ACCION_DETENER),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CANAL_ALARMA)
            .setSmallIcon(R.drawable.ic_ojo)
            .setContentTitle("⚠️ ¡DESPIERTA! Detente apenas sea seguro")
            .setContentText("¿Qué vas a hacer?")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(abrir)
            .setOngoing(true)
            .addAction(0, "☕ Haré una pausa", pausa)
            .addAction(0, "■ Terminar turno", detener)
            .build()
        // A failure to post the alarm is ignored and does not reach Motor.
        runCatching { getSystemService(NotificationManager::class.java).notify(ID_ALARMA, notif) }
    }

    override fun terminarTurno() {
        // Always hops to hilo, so the shutdown never overlaps a tick or a frame.
        hilo.execute { terminarAhora() }
    }

    /** Cierra el turno: informe final + evento `end` con él. */
    private fun terminarAhora() {
        // Without a Motor there is no report to write, so only the resources are released.
        val m = motor ?: run {
            principal.post { cerrarTodo() }
            return
        }
        m.alarmOff()
        m.fin = System.currentTimeMillis()
        val informe = m.informe()
        Almacen.ultimoInforme = informe
        // The end event is built while motor is still set, so base includes the final level.
        // Setting it to null just after stops further ticks and frame processing, so the queue is
        // drained here, as for the start event.
        if (avisos) evento("end", "Duración ${fmtT(m.fin!! - m.t0)} · nivel máximo ${m.maxLevel}/100", mapOf("informe" to informe))
        if (avisos) Red.vaciar()
        motor = null
        bucle?.cancel(false)
        Estado.publicar(Vista(vigilando = false, informe = informe))
        Estado.imagen(null)
        sonido.decir("Turno terminado.")
        principal.post { cerrarTodo() }
    }

    /**
     * Runs on the main thread, and each release is independent, so one failure does not skip the
     * rest. stopSelf then triggers onDestroy, which skips teardown again because motor is already
     * null.
     */
    private fun cerrarTodo() {
        runCatching { camara?.unbindAll() }
        runCatching { detector?.cerrar() }
        detector = null
        runCatching { lm?.removeUpdates(escucha) }
        bloqueo?.let { if (it.isHeld) it.release() }
        getSystemService(NotificationManager::class.java).cancel(ID_ALARMA)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // Espera 2,5 s antes de detener el servicio, salvo que en ese tiempo empiece otro turno.
        principal.postDelayed({ if (motor == null) stopSelf() }, 2500)
    }

    // ----- Notificaciones ----------------------------------------------------

    private fun notificacion(txt: String): Notification {
        // setOnlyAlertOnce keeps the once-per-second refresh from alerting again.
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without delay.
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val detener = PendingIntent.getService(
            this, 1, Intent(this, VigilaService::class.java).setAction(ACCION_DETENER),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_ojo)
            .setContentTitle("Vigila está protegiendo tu turno")
            .setContentText(txt)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrir)
            .addAction(0, "Terminar turno", detener)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun crearCanales() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Vigilancia del turno", NotificationManager.IMPORTANCE_LOW)
        )
        // Canal de alarma de prioridad alta, sin sonido ni vibración propios.
        nm.createNotificationChannel(
            NotificationChannel(CANAL_ALARMA, "Alarmas de fatiga", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            }
        )
    }

    /**
     * If the service dies while a turn is running, the alarm is silenced and resources are
     * released here. shutdownNow cancels the tick loop, and the last Vista is republished as
     * inactive.
     */
    override fun onDestroy() {
        motor?.let {
            it.alarmOff()
            motor = null
            cerrarTodo()
        }
        sonido.cerrar()
        hilo.shutdownNow()
        hiloCamara.shutdown()
        instancia = null
        Estado.publicar(Estado.vista.value.copy(vigilando = false))
        super.onDestroy()
    }

    companion object {
        const val CANAL = "vigilancia"
        const val CANAL_ALARMA = "alarma2"
        const val ID_NOTIF = 7
        const val ID_ALARMA = 8
        const val ACCION_DETENER = "app.vigila.conductor.DETENER"
        const val ACCION_PAUSA = "app.vigila.conductor.PAUSA"

        /**
         * Volatile because it is written on the main thread and read from any thread through
         * orden.
         */
        @Volatile
        var instancia: VigilaService? = null

        fun iniciar(c: Context) {
            // The service calls startForeground in onStartCommand, as startForegroundService
            // requires.
            ContextCompat.startForegroundService(c, Intent(c, VigilaService::class.java))
        }

        /** Acciones desde la actividad hacia el motor, siempre en el hilo del motor. */
        fun orden(f: (Motor, Double) -> Unit) {
            // Does nothing while the service is not running. The Motor is looked up on hilo when
            // the action runs, so a turn ended in between turns it into a no-op.
            val s = instancia ?: return
            s.hilo.execute { s.motor?.let { m -> f(m, s.reloj()) } }
        }

        /** Caja (píxeles) que encierra los puntos dados, con un margen. */
        private fun caja(w: Int, h: Int, p: List<FloatArray>, ids: IntArray, pad: Double): IntArray {
            // Returns [left, top, right, bottom] in pixels, clamped to the image, e.g. point (0.5,
            // 0.4) in 240×320 with pad 4 → [116, 124, 124, 132].
            val x = ids.map { p[it][0] * w }
            val y = ids.map { p[it][1] * h }
            return intArrayOf(
                max(0.0, x.min() - pad).toInt(),
                max(0.0, y.min() - pad).toInt(),
                min(w.toDouble(), x.max() + pad).toInt(),
                min(h.toDouble(), y.max() + pad).toInt()
            )
        }

        /** Luminancia (0-255) de los píxeles dentro de una caja de un cuadro RGBA. */
        private fun luminancias(w: Int, h: Int, px: IntArray, c: IntArray): List<Double> {
            val res = ArrayList<Double>()
            // The box is half-open and always spans at least one row and one column, so an empty
            // box still samples one pixel if it lies inside the image.
            for (yy in c[1] until maxOf(c[1] + 1, c[3])) for (xx in c[0] until maxOf(c[0] + 1, c[2])) {
                if (xx < w && yy < h) {
                    val v = px[yy * w + xx]
                    // Rec. 601 luma weights, so pure white gives 255 and pure black 0.
                    res += 0.299 * Color.red(v) + 0.587 * Color.green(v) + 0.114 * Color.blue(v)
                }
            }
            return res
        }
    }
}
