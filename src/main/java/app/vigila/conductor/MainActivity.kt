package app.vigila.conductor

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla del conductor: vínculo con el vehículo, turno de vigilancia, prueba de la alarma
 * e informe del turno.
 */
class MainActivity : AppCompatActivity() {

    private var vigilando = false
    private var sonidoPrueba: Sonido? = null
    internal var vinculo: Vinculo? = null

    // Identidad: quién conduce y en qué vehículo, se guarda para la próxima vez.
    private val titulo by lazy { v<TextView>(R.id.titulo) }
    private val vinculoTxt by lazy { v<TextView>(R.id.vinculo) }
    private val autoriza by lazy { v<LinearLayout>(R.id.autoriza) }
    private val autorizaTxt by lazy { v<TextView>(R.id.autorizaTxt) }
    private val autorizaCk by lazy { v<CheckBox>(R.id.autorizaCk) }
    private val conductor by lazy { v<EditText>(R.id.conductor) }
    private val placa by lazy { v<EditText>(R.id.placa) }
    private val perfil by lazy { v<TextView>(R.id.perfil) }
    private val prueba by lazy { v<TextView>(R.id.prueba) }
    private val btnTurno by lazy { v<Button>(R.id.btnTurno) }
    private val btnPausa by lazy { v<Button>(R.id.btnPausa) }
    internal val camara by lazy { v<ImageView>(R.id.camara) }
    internal val sinCamara by lazy { v<TextView>(R.id.sinCamara) }
    private val ojos by lazy { v<TextView>(R.id.ojos) }
    private val banner by lazy { v<TextView>(R.id.banner) }
    private val nivelTxt by lazy { v<TextView>(R.id.nivelTxt) }
    private val nivel by lazy { v<ProgressBar>(R.id.nivel) }
    private val acciones by lazy { v<LinearLayout>(R.id.acciones) }
    private val accionesTxt by lazy { v<TextView>(R.id.accionesTxt) }
    private val accionA by lazy { v<Button>(R.id.accionA) }
    private val accionB by lazy { v<Button>(R.id.accionB) }
    private var ultimoAcciones: String? = null
    private val gps by lazy { v<TextView>(R.id.gps) }
    private val sensores by lazy { v<TextView>(R.id.sensores) }
    private val informe by lazy { v<TextView>(R.id.informe) }

    /** Sin la cámara no se puede vigilar; con ella, arranca el servicio. */
    private val pedirPermisos =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { concedidos ->
            if (concedidos[Manifest.permission.CAMERA] == true || tiene(Manifest.permission.CAMERA)) {
                // empezar only requests permissions not yet granted, so an already granted camera
                // is missing from the result map. The tiene() fallback covers that case, and the
                // service still starts.
                arrancarServicio()
            } else {
                sinCamara.text = "Sin permiso de cámara no puedo vigilar. Actívalo en Ajustes → Apps → Vigila → Permisos."
            }
        }

    /**
     * Every lazy view above resolves through this on first use, so none of them may be touched
     * before setContentView in onCreate. Resolving earlier returns null, and the cast to the
     * non-null T then throws.
     */
    private fun <T : View> v(id: Int): T = findViewById(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything reads Almacen, starting with the saved conductor and placa
        // below.
        Almacen.iniciar(this)
        // The lazy views are first touched right after this line.
        setContentView(R.layout.activity_main)

        // Se recuerdan entre usos: quién conduce y en qué vehículo.
        conductor.setText(Almacen.conductor)
        placa.setText(Almacen.placa)
        Almacen.ultimoInforme?.let { informe.text = it }
        findViewById<TextView>(R.id.version).text = "Vigila para Android · versión 0.6.0"

        // Runs before mostrarVinculo and cargarVinculo so a token from the launching link is the
        // one they use.
        recibirEnlace(intent)          // Si me abrieron un enlace, uso ese vehículo
        Red.registrarDispositivo()
        mostrarVinculo()
        cargarVinculo()
        mostrarPerfil()                // qué conductor calibró
        mostrarPrueba()                // días gratis que quedan (si aún no tiene plan)
        Red.vaciar()

        // Al cambiar de conductor se vuelve a mirar qué está calibrado, sin esperar al turno.
        conductor.setOnFocusChangeListener { _, enFoco ->
            if (!enFoco) { Almacen.conductor = conductor.text.toString().trim(); mostrarPerfil() }
        }

        autorizaCk.setOnCheckedChangeListener { _, marcado ->
            val token = Almacen.token ?: return@setOnCheckedChangeListener
            if (marcado) {
                Almacen.autorizar(token)
                autoriza.visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.btnVincular).setOnClickListener { dialogoVincular() }
        findViewById<Button>(R.id.btnCalibrar).setOnClickListener {
            // Si el turno está corriendo, la guía se abre ahí mismo;
            // si no, en el próximo turno se volverán a pedir los movimientos.
            if (vigilando) VigilaService.orden { m, _ -> m.empezarGuia() }
            else {
                Almacen.recalibrar = true
                perfil.text = "🎓 Al iniciar el turno te pediré los movimientos de calibración (30 s, con el vehículo detenido)."
            }
        }

        btnTurno.setOnClickListener {
            if (vigilando) {
                // Con el turno corriendo se pide terminarlo.
                VigilaService.orden { m, _ -> m.pedirFin() }
            } else {
                if (pruebaVencida()) { avisoFinPrueba(); return@setOnClickListener }
                empezar()
            }
        }
        btnPausa.setOnClickListener { VigilaService.orden { m, d -> m.registrarPausa(d) } }

        // Probar la alarma fuera del turno: suena la sirena un momento y la voz dice el aviso.
        findViewById<Button>(R.id.btnAlarma).setOnClickListener {
            if (vigilando) {
                Toast.makeText(this, "La alarma ya está lista durante el turno.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // One Sonido is created on first test and reused. It is released in onDestroy.
            val s = sonidoPrueba ?: Sonido(this).also { sonidoPrueba = it }
            s.sirena(true)
            s.decir("Así suena la alarma.")
            // The siren stops after 1600 ms. It is posted through the camara view's handler, so it
            // runs on the main thread.
            camara.postDelayed({ s.sirena(false) }, 1600)
        }

        // Detalle técnico de los sensores: se muestra u oculta con el mismo botón.
        findViewById<Button>(R.id.btnSensores).setOnClickListener {
            val abrir = sensores.visibility != View.VISIBLE
            sensores.visibility = if (abrir) View.VISIBLE else View.GONE
            (it as Button).text = (if (abrir) "▾ Ocultar" else "▸ Ver") + " datos de los sensores"
        }

        // Las respuestas a las acciones en pantalla van al motor del turno.
        accionA.setOnClickListener { VigilaService.orden { m, d -> m.accionA(d) } }
        accionB.setOnClickListener { VigilaService.orden { m, _ -> m.accionB() } }

        // El informe guardado se copia o sale por el menú de compartir.
        findViewById<Button>(R.id.btnCopiar).setOnClickListener {
            // soloAviso makes the negative button just close the dialog instead of starting a
            // turn.
            if (pruebaVencida()) { avisoFinPrueba(soloAviso = true); return@setOnClickListener }
            getSystemService(android.content.ClipboardManager::class.java)
                .setPrimaryClip(android.content.ClipData.newPlainText("Informe Vigila", informe.text))
            Toast.makeText(this, "Copiado", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnCompartir).setOnClickListener {
            if (pruebaVencida()) { avisoFinPrueba(soloAviso = true); return@setOnClickListener }
            startActivity(android.content.Intent.createChooser(
                android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_TEXT, informe.text.toString()),
                "Compartir informe"))
        }

        // Mientras la pantalla está visible, se pinta el estado del turno.
        lifecycleScope.launch {
            // Collection stops when the screen drops below STARTED and restarts from the current
            // state when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) { observarVista() }
        }
        // Mientras la pantalla está visible, se muestra la imagen de la cámara.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Estado.imagen.collect { cuadro ->
                    camara.setImageBitmap(cuadro)
                    // A null frame does not show the placeholder again here. pintar does that when
                    // the turn is not running.
                    if (cuadro != null) sinCamara.visibility = View.GONE
                }
            }
        }
    }

    // Me abren un enlace con la app viva → vinculo y listo
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // The vinculo is reloaded only when the new intent actually carried a token.
        if (recibirEnlace(intent)) { mostrarVinculo(); cargarVinculo() }
    }

    override fun onStart() { super.onStart(); Estado.pantallaVisible = true }

    override fun onStop() {
        // Saves what was typed even when no turn was started. The placa is stored in upper case,
        // as in empezar.
        Estado.pantallaVisible = false
        Almacen.conductor = conductor.text.toString().trim()
        Almacen.placa = placa.text.toString().trim().uppercase()
        super.onStop()
    }

    override fun onDestroy() { sonidoPrueba?.cerrar(); super.onDestroy() }

    private fun tiene(p: String) = ContextCompat.checkSelfPermission(this, p) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Toma el token del enlace con que se abrió la app y lo guarda; si es otro vehículo,
     * se olvida el vínculo anterior. true si el enlace traía un token.
     */
    private fun recibirEnlace(i: android.content.Intent?): Boolean {
        // Without a data URI or a recognizable token, nothing stored is changed.
        val url = i?.data?.toString() ?: return false
        val t = Red.tokenDe(url) ?: return false
        // Only a different token clears the cached vinculo. Reopening the same link keeps what is
        // already loaded.
        if (t != Almacen.token) { Almacen.token = t; Almacen.vinculo = null; vinculo = null }
        return true
    }

    /** ¿Quiero vincular un vehículo o cambiar? (no se toca con un turno corriendo). */
    private fun dialogoVincular() {
        if (vigilando) {
            Toast.makeText(this, "Termina el turno para cambiar el vehículo.", Toast.LENGTH_LONG).show()
            return
        }
        val opciones = mutableListOf(
            "🚛 Escribir mi placa (te llega un SMS)",
            "📷 Escanear el código QR",
            "⌨️ Escribir el código de 6 letras",
            "🔗 Pegar el enlace",
        )
        // The dialog maps choices by position, so index 4 exists only when a token is stored. The
        // list order must stay in step with the when below.
        if (Almacen.token != null) opciones.add("✖ Desvincular este teléfono")
        AlertDialog.Builder(this)
            .setTitle("Vincular con tu vehículo")
            .setItems(opciones.toTypedArray()) { _, i -> when (i) {
                0 -> dialogoPlaca()
                1 -> escanearQr()
                2 -> dialogoCodigo()
                3 -> dialogoEnlace()
                4 -> {
                    // Se suelta el vínculo (el teléfono queda solo con la alarma local)
                    Almacen.token = null; Almacen.vinculo = null; Almacen.estadoTelefono = null; vinculo = null
                    mostrarVinculo(); mostrarPrueba()
                }
            }}
            .setNegativeButton("Cancelar", null).show()
    }

    /** Guarda un token (leído del QR o del enlace) y vincula. */
    private fun usarToken(t: String) {
        // Unlike recibirEnlace, this clears estadoTelefono and the vinculo even when the token is
        // unchanged.
        Almacen.token = t; Almacen.vinculo = null; Almacen.estadoTelefono = null; vinculo = null
        mostrarVinculo(); cargarVinculo()
    }

    /** Leer el código QR de la tarjeta del vehículo con la cámara. */
    private fun escanearQr() {
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()              // zoom para etiquetas chicas en la tarjeta del vehículo
            .build()
        com.google.mlkit.vision.codescanner.GmsBarcodeScanning.getClient(this, opts)
            .startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue ?: ""
                // Captures 6 to 8 letters, digits or hyphens after "/c/". For example,
                // ".../c/ABC-234" yields "ABC-234" (7 chars). A token found in the same text wins
                // over the code.
                val codigo = Regex("/c/([A-Za-z0-9-]{6,8})").find(raw)?.groupValues?.get(1)
                val token = Red.tokenDe(raw)   // enlace con token → vínculo directo
                when {
                    token != null -> usarToken(token)
                    codigo != null -> vincularCodigo(codigo)
                    else -> Toast.makeText(this,
                        "Ese código QR no es de Vigila. Escanea el QR de la tarjeta de tu vehículo.",
                        Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener {
                Toast.makeText(this, "No pude abrir el lector de QR. Usa la opción «Escribir el código».",
                    Toast.LENGTH_LONG).show()
            }
    }

    /** ¿Tengo en las manos el código corto de la tarjeta del vehículo (ABC-234)? */
    private fun dialogoCodigo() {
        val campo = EditText(this).apply {
            hint = "ABC-234"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // AllCaps keeps pasted lowercase text upper case, and the 8-char limit matches the
            // upper bound of the code regex.
            filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(8))
            textSize = 24f; letterSpacing = 0.15f
        }
        AlertDialog.Builder(this)
            .setTitle("Código del vehículo")
            .setMessage("Escribe el código de 6 letras que te dio tu empresa (está en la tarjeta del vehículo o en el mensaje).")
            .setView(campo)
            .setPositiveButton("Vincular") { _, _ -> vincularCodigo(campo.text.toString()) }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Canjea el código corto por el vínculo del vehículo. */
    private fun vincularCodigo(codigo: String) {
        vinculoTxt.text = "Buscando tu vehículo…"
        lifecycleScope.launch {
            // The request runs on IO. The result handlers run back on the main dispatcher of
            // lifecycleScope, so they can update views.
            withContext(Dispatchers.IO) { vincularCodigoRequest(codigo) }
                .onSuccess { v ->
                    if (v == null) {
                        mostrarVinculo()
                        Toast.makeText(this@MainActivity,
                            "Ese código no existe. Revisa las letras o pídelo de nuevo a tu empresa.",
                            Toast.LENGTH_LONG).show()
                    } else {
                        vinculo = v
                        mostrarVinculo()
                        Toast.makeText(this@MainActivity, "✅ Vinculado con el vehículo ${vinculo?.placa}",
                            Toast.LENGTH_LONG).show()
                    }
                }
                .onFailure { e ->
                    mostrarVinculo()
                    // A rate-limit response is recognized only by "429" appearing in the exception
                    // message. Every other failure reads as no connection.
                    Toast.makeText(this@MainActivity,
                        if (e.message?.contains("429") == true)
                            "Demasiados intentos. Espera un rato y vuelve a intentar."
                        else "Sin conexión. Intenta de nuevo cuando tengas señal.", Toast.LENGTH_LONG).show()
                }
        }
    }

    /** Campo de texto en MAYÚSCULAS (placas y códigos): lo que el conductor teclea
     *  siempre debe ser igual a lo guardado, sin depender del "shift". */
    private fun campoMayus(pista: String, max: Int, numeros: Boolean = false): EditText {
        val campo = EditText(this)
        campo.hint = pista; campo.textSize = 24f; campo.letterSpacing = 0.12f
        campo.inputType = if (numeros) android.text.InputType.TYPE_CLASS_NUMBER
                    else android.text.InputType.TYPE_CLASS_TEXT or
                         android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                         android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // AllCaps also applies to the numeric variant, where it has no effect on digits.
        campo.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(max))
        return campo
    }

    /**
     * Vincular con la PLACA: se envía un código por SMS al celular que registró la empresa
     * y se vincula con el código de 4 dígitos que llega.
     */
    private fun dialogoPlaca() {
        val placaCampo = campoMayus("KLT308", 10)
        placaCampo.setText(placa.text)

        AlertDialog.Builder(this)
            .setTitle("Tu placa")
            .setMessage("Escribe la placa de tu vehículo. Te enviaremos un código por SMS al celular que registró tu empresa.")
            .setView(placaCampo)
            .setPositiveButton("Enviar código") { _, _ ->
                val p = placaCampo.text.toString()
                lifecycleScope.launch { dialogoPlacaRespuesta(p) }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Paso 2: el código de 4 números que acaba de llegar por SMS. */
    internal fun dialogoSms(placaTxt: String, celular: String) {
        // Not cancelable, so only the three buttons close the dialog.
        val codigo = campoMayus("0000", 4, numeros = true)
        AlertDialog.Builder(this)
            .setTitle("Código por SMS")
            .setCancelable(false)
            .setMessage("Enviamos un código de 4 números al celular $celular. " +
                        "Escríbelo aquí (vence en 10 minutos).")
            .setView(codigo)
            .setPositiveButton("Vincular") { _, _ ->
                lifecycleScope.launch { dialogoSmsVinculo(placaTxt, celular, codigo) }
            }
            .setNeutralButton("Reenviar") { _, _ -> dialogoPlaca() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    internal fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    private fun dialogoEnlace() {
        val campo = EditText(this).apply { hint = "Pega aquí el enlace que te envió tu empresa" }
        AlertDialog.Builder(this)
            .setTitle("Pegar el enlace")
            .setMessage("Tu empresa te envió un enlace por WhatsApp o correo. Cópialo y pégalo aquí.")
            .setView(campo)
            .setPositiveButton("Vincular") { _, _ ->
                val texto = campo.text.toString()
                val token = Red.tokenDe(texto)
                val codigo = Regex("/c/([A-Za-z0-9-]{6,8})").find(texto)?.groupValues?.get(1)
                when {
                    token != null -> usarToken(token)
                    codigo != null -> vincularCodigo(codigo)
                    else -> Toast.makeText(this, "Ese enlace no parece de Vigila.", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Re-lee el vehículo del panel para enterarme de un cambio (color, placa, si se apagó). */
    private fun cargarVinculo() {
        val token = Almacen.token ?: return
        // Mientras el panel no conteste: lo de la última vez si lo hay, o un aviso.
        if (vinculo == null) {
            Almacen.vinculo?.let {
                // A cached vinculo that fails to parse is ignored, and the screen waits for the
                // panel instead.
                runCatching { vinculo = Vinculo.de(org.json.JSONObject(it)); mostrarVinculo() }
            }
        }
        // Shown only when neither memory nor the cache had a vinculo.
        if (vinculo == null) vinculoTxt.text = "Conectando con tu vehículo…"
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { Red.validarToken(token) } }
            val v = r.getOrNull()
            // A successful call that returns null means the panel rejected the token, so the token
            // is dropped. A failed call (network) leaves the token and any loaded vinculo
            // untouched.
            if (r.isSuccess && v == null) {
                // El enlace ya no sirve: se suelta y queda el aviso.
                Almacen.token = null; vinculo = null
                mostrarVinculo()
                vinculoTxt.text = "⚠️ Este enlace de vehículo ya no es válido. Pide uno nuevo a tu empresa."
                return@launch
            }
            if (v != null) vinculo = v
            // Un fallo de red no borra la vinculación; sin vínculo guardado, se dice qué ocurre.
            if (!r.isSuccess && vinculo == null)
                vinculoTxt.text = "Sin conexión: las alertas se enviarán cuando vuelva la señal."
            else mostrarVinculo()
        }
    }

    internal fun mostrarVinculo() {
        val t = Almacen.token
        val v = vinculo
        if (t == null) {
            vinculoTxt.text = "Sin vehículo vinculado: la alarma funciona en este teléfono, " +
                "pero no se avisa a nadie. Para avisar a tu empresa o familia, vincula " +
                "el enlace que te enviaron."
            autoriza.visibility = View.GONE
            titulo.text = "🚛 Vigila"
            placa.isEnabled = true
            return
        }
        // With a token but nothing loaded yet, the current text (for example, "Conectando…") is
        // left as is.
        if (v == null) return
        titulo.text = "🚛 ${v.marca ?: "Vigila"}"
        // The tint is applied only for exactly "#RRGGBB", for example "#1E40AF". Any other form,
        // including "#AARRGGBB" or a color name, leaves the button tint as it was.
        v.color?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) }?.let {
            btnTurno.backgroundTintList =
                android.content.res.ColorStateList.valueOf(Color.parseColor(it))
        }
        // A quién llegan las alertas.
        val quienes = v.supervisores.filter { it.isNotBlank() }.joinToString(", ")
        vinculoTxt.text = "🔗 Vehículo ${v.placa}" +
            (if (quienes.isNotEmpty()) " · Las alertas llegan a: $quienes"
             else " · Aún no hay supervisores configurados.") +
            if (!v.activo) "\n⚠️ El servicio de avisos de tu empresa está pausado. La alarma de " +
                "este teléfono sigue funcionando, pero no se avisa a los supervisores." else ""
        // Si la placa ya viene en el enlace, se fija y no hay que escribirla
        if (v.placa.isNotBlank()) { placa.setText(v.placa); placa.isEnabled = false }
        // Si en este teléfono no se ha escrito el conductor, se usa el que tiene la empresa.
        if (conductor.text.isBlank() && v.conductor.isNotBlank()) conductor.setText(v.conductor)
        autorizaTxt.text =
            "Durante el turno, Vigila enviará tus alertas de fatiga (microsueños, cabeceos, " +
            "bostezos) y tu ubicación a: ${quienes.ifEmpty { "los supervisores de tu empresa" }}. " +
            "No se envía video ni fotos."
        // El vehículo ya tiene otro teléfono: hasta que la empresa apruebe éste, se avisa.
        if (Almacen.estadoTelefono == "pendiente")
            vinculoTxt.append("\n📱 Este vehículo ya está vinculado a otro teléfono. Tu empresa " +
                "debe aprobar este teléfono en el panel; mientras tanto la alarma funciona, " +
                "pero no se avisa a nadie.")
        // La casilla de autorización se muestra hasta que el conductor la marque.
        autoriza.visibility =
            if (Almacen.autorizo(t)) View.GONE else View.VISIBLE
        mostrarPrueba()
    }

    // ── Modelo freemium: la alarma siempre es gratis, los avisos/mapa/informe no ──────────

    /** La prueba gratis terminó y no hay plan. */
    private fun pruebaVencida() = !Almacen.conPlan() && Almacen.diasPrueba() == 0

    private fun mostrarPrueba() {
        if (Almacen.conPlan()) { prueba.visibility = View.GONE; return }
        val d = Almacen.diasPrueba()
        prueba.visibility = View.VISIBLE
        // Uses the singular text for exactly one day.
        prueba.text = if (d > 0)
            "🎁 Prueba gratis: ${if (d == 1) "te queda 1 día" else "te quedan $d días"}. " +
            "Con un plan, tus alertas llegan a tu empresa o familia."
        else
            "⏳ Tu prueba gratis terminó. La alarma sigue funcionando para tu seguridad; " +
            "los avisos, el mapa y el informe del turno necesitan un plan."
        prueba.setTextColor(ContextCompat.getColor(this,
            if (d > 0) R.color.verde else R.color.amarillo))
    }

    private fun avisoFinPrueba(soloAviso: Boolean = false) {
        AlertDialog.Builder(this)
            .setTitle("Tu prueba gratis terminó")
            .setMessage(
                "Vigila sigue sonando la alarma si te duermes, porque tu seguridad es primero.\n\n" +
                "Para que tus alertas lleguen a tu empresa o a tu familia, con mapa en vivo e " +
                "informe de cada turno, pide el enlace de Vigila a tu empresa o a quien " +
                "administre tu cuenta y vincúlalo aquí.")
            .setPositiveButton("🔗 Vincular enlace") { _, _ -> dialogoVincular() }
            .setNegativeButton(if (soloAviso) "Cerrar" else "Seguir solo con la alarma",
                if (soloAviso) null
                else DialogInterface.OnClickListener { _, _ -> empezar() })   // solo la alarma local
            .show()
    }

    /** Muestra para qué conductor y cuándo se calibró, o que falta calibrar. */
    private fun mostrarPerfil() {
        // The typed name is saved first, because the label below reads Almacen.conductor.
        Almacen.conductor = conductor.text.toString().trim()
        val perfilGuardado = Almacen.perfil
        perfil.text = when {
            perfilGuardado != null ->
                "🎓 Calibrado para ${Almacen.conductor.ifBlank { "este conductor" }} el " +
                "${java.text.DateFormat.getDateInstance().format(java.util.Date(perfilGuardado.t))}" +
                if (perfilGuardado.okOjos) "" else " · ojos con valores generales"
            else -> "🎓 Sin calibrar: al iniciar el turno te pediré unos movimientos " +
                    "(30 s, con el vehículo detenido)."
        }
    }

    // ── Ciclo de vida ──────────────────────────────────────────────────────────────────────

    /** Antes de arrancar: autorización de los avisos, conductor y placa guardados, y los
     *  permisos que falten. */
    private fun empezar() {
        val t = Almacen.token
        // Con vehículo vinculado, los avisos necesitan la autorización marcada.
        if (t != null && vinculo != null && !Almacen.autorizo(t)) {
            autoriza.visibility = View.VISIBLE
            // Brings the checkbox into view, because the turn will not start until it is marked.
            findViewById<View>(R.id.scroll).scrollTo(0, autoriza.top)
            sinCamara.text = "Antes de empezar, marca la casilla de autorización de los avisos."
            return
        }
        Almacen.conductor = conductor.text.toString().trim()
        Almacen.placa = placa.text.toString().trim().uppercase()

        // Camera is always listed, notifications only on API 33+ where they are a runtime
        // permission, and location only with a token. Granted ones are filtered out, and an empty
        // list starts the service without a prompt.
        val pedir = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.POST_NOTIFICATIONS)
            // Con vehículo vinculado, las alertas llevan la ubicación del conductor.
            if (t != null) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }.filterNot { tiene(it) }.toTypedArray()

        if (pedir.isEmpty()) arrancarServicio() else pedirPermisos.launch(pedir)
    }

    /** Arranca el servicio de vigilancia. */
    private fun arrancarServicio() {
        sinCamara.text = "Abriendo la cámara…"
        VigilaService.iniciar(this)
    }

    /** Pinta en pantalla el estado del turno. */
    internal fun pintar(s: Vista) {
        // The click handlers read this flag to decide between start and stop, calibration and
        // alarm test.
        vigilando = s.vigilando
        btnTurno.text = if (s.vigilando) "■ Terminar turno" else "▶ Iniciar turno"
        btnPausa.isEnabled = s.vigilando
        conductor.isEnabled = !s.vigilando

        if (!s.vigilando) { // sin turno: estado de reposo
            // The last frame is cleared so no stale image stays on the idle screen.
            camara.setImageBitmap(null)
            sinCamara.visibility = View.VISIBLE
            ojos.visibility = View.GONE; banner.visibility = View.GONE
            acciones.visibility = View.GONE
            // The report goes through textoInforme, which hides it when the trial has ended.
            s.informe?.let {
                sinCamara.text = "Turno terminado. El informe quedó abajo."
                informe.text = textoInforme(it)
            }
            mostrarPrueba()
            nivelTxt.text = ""; nivel.progress = 0
            mostrarPerfil()
            return
        }

        if (s.error != null) { sinCamara.visibility = View.VISIBLE; sinCamara.text = "⚠️ ${s.error}" }
        ojos.visibility = if (s.ojos != null) View.VISIBLE else View.GONE
        ojos.text = s.ojos ?: ""
        ojos.setTextColor(if (s.ojosCerrados) ContextCompat.getColor(this, R.color.rojo) else Color.WHITE)

        banner.visibility = if (s.banner != null) View.VISIBLE else View.GONE
        banner.text = s.banner ?: ""
        // Any other bannerTipo, including null, gets the third color.
        banner.setBackgroundColor(when (s.bannerTipo) {
            "bad" -> 0xEEDC2626.toInt(); "ok" -> 0xEE16834A.toInt(); else -> 0xEEB7791F.toInt()
        })

        nivelTxt.text = s.nivelTxt
        nivel.progress = s.nivel
        nivel.progressTintList = android.content.res.ColorStateList.valueOf(
            ContextCompat.getColor(this, when (s.nivelCat) {
                0 -> R.color.verde; 1 -> R.color.amarillo; 2 -> R.color.rojo; else -> R.color.acento
            }))

        // Las acciones solo se rearman cuando cambian.
        if (s.acciones != ultimoAcciones) {
            ultimoAcciones = s.acciones
            acciones.visibility = if (s.acciones != null) View.VISIBLE else View.GONE
            when (s.acciones) {
                "alarma" -> {
                    accionesTxt.text = "¿Qué vas a hacer?"
                    accionA.text = "☕ Haré una pausa"
                    accionB.text = "■ Terminar turno"
                    accionA.backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.verde))
                }
                "fin" -> {
                    accionesTxt.text = "¿Terminar el turno? Se enviará el informe."
                    accionA.text = "■ Sí, terminar"
                    accionB.text = "Seguir conduciendo"
                    accionA.backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.rojoFuerte))
                }
            }
            // Al aparecer las acciones, la pantalla se desplaza hasta ellas.
            if (s.acciones != null) findViewById<View>(R.id.scroll).post {
                // Posted so the layout has run and acciones.top is measured. It leaves 200 px
                // above the actions, clamped at 0. For example, top 150 scrolls to 0 and top 900
                // scrolls to 700.
                findViewById<View>(R.id.scroll).scrollTo(0, max0(acciones.top - 200))
            }
        }

        findViewById<TextView>(R.id.cMicro).text = "${s.micro}\nmicrosueños"
        findViewById<TextView>(R.id.cNod).text = "${s.cabeceos}\ncabeceos"
        findViewById<TextView>(R.id.cYawn).text = "${s.bostezos}\nbostezos"
        findViewById<TextView>(R.id.cLong).text = "${s.lentos}\nparpadeos lentos (5 min)"
        findViewById<TextView>(R.id.cPerc).text = "${s.perclos} %\nojos cerrados (1 min)"
        findViewById<TextView>(R.id.cTime).text = "${s.tiempo}\ntiempo"
        // Los datos de los sensores solo se actualizan si el detalle está abierto (ver btnSensores).
        if (sensores.visibility == View.VISIBLE) sensores.text = s.sensores
        s.informe?.let { informe.text = textoInforme(it) }
        gps.visibility = if (s.gps != null) View.VISIBLE else View.GONE
        gps.text = s.gps ?: ""
        gps.setTextColor(ContextCompat.getColor(this, if (s.gpsMal) R.color.amarillo else R.color.verde))
    }

    /** Sin plan, en lugar del informe del turno se muestra que requiere un plan. */
    private fun textoInforme(t: String) =
        if (pruebaVencida())
            "🔒 El informe del turno está disponible con un plan de Vigila. " +
            "Vincula el enlace de tu empresa o familia."
        else t

    /**
     * Keeps scroll offsets from going negative.
     */
    private fun max0(n: Int) = if (n < 0) 0 else n
}
