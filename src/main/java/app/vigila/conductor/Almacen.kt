package app.vigila.conductor

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray

// Almacén central de preferencias.
object Almacen {
    /**
     * Every property below reads this, so iniciar must run first or access throws.
     */
    private lateinit var prefs: SharedPreferences

    // Identidad anónima y estable de este teléfono, sin permisos extra: hash de ANDROID_ID (o de un UUID
    // guardado si no hay ANDROID_ID).
    lateinit var disp: String
        private set

    fun iniciar(c: Context) {
        // Only the first call has effect; later calls keep the first prefs and disp, even with
        // another Context.
        if (::prefs.isInitialized) return
        prefs = c.applicationContext.getSharedPreferences("vigila", Context.MODE_PRIVATE)
        // When ANDROID_ID is null a random UUID is created once and saved, so disp stays stable
        // across launches.
        val raw = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
            ?: prefs.getString("dispAzar", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("dispAzar", it).apply() }
        // The raw id is never stored: SHA-256 of "vigila:" plus raw, as hex, cut to 32 chars (128
        // bits).
        disp = MessageDigest.getInstance("SHA-256")
            .digest("vigila:$raw".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }

    fun diasPrueba(): Int {
        // A pruebaHasta above 0 takes priority; otherwise the trial is first use plus 7 days.
        // Reading primerUsoLocal here may save it.
        val ms = (if (pruebaHasta > 0) pruebaHasta else primerUsoLocal + 7L * 24*3600*1000) - System.currentTimeMillis()
        // Partial days round up and expired trials give 0. For example, 36 hours left is 1.5,
        // which shows as 2.
        return kotlin.math.ceil(ms / 86_400_000.0).toInt().coerceAtLeast(0)
    }

    /**
     * Both conditions are needed; a token with any other phone state gives no plan.
     */
    fun conPlan(): Boolean = token != null && estadoTelefono == "aprobado"

    var token: String?
        get() = prefs.getString("vtoken", null)
        set(v) { prefs.edit().putString("vtoken", v).apply() }

    var conductor: String
        get() = prefs.getString("driver", "") ?: ""
        set(v) { prefs.edit().putString("driver", v).apply() }

    var placa: String
        get() = prefs.getString("plate", "") ?: ""
        set(v) { prefs.edit().putString("plate", v).apply() }

    var recalibrar: Boolean
        get() = prefs.getBoolean("recalibrar", false)
        set(v) { prefs.edit().putBoolean("recalibrar", v).apply() }

    var ultimoInforme: String?
        get() = prefs.getString("last", null)
        set(v) { prefs.edit().putString("last", v).apply() }

    var vinculo: String?
        get() = prefs.getString("vinc", null)
        set(v) { prefs.edit().putString("vinc", v).apply() }

    // estado del teléfono; "aprobado" habilita el plan
    var estadoTelefono: String?
        get() = prefs.getString("telefono", null)
        set(v) { prefs.edit().putString("telefono", v).apply() }

    // fin de la prueba (epoch ms); 0 = no fijado
    var pruebaHasta: Long
        get() = prefs.getLong("pruebaHasta", 0L)
        set(v) { prefs.edit().putLong("pruebaHasta", v).apply() }

    // fecha del primer uso de la app en este aparato, fijada la primera vez que se consulta; base del
    // tiempo de prueba cuando no hay 'pruebaHasta'.
    val primerUsoLocal: Long
        get() = prefs.getLong("primerUso", 0L).takeIf { it > 0 }
            ?: System.currentTimeMillis().also { prefs.edit().putLong("primerUso", it).apply() }

    val modelo: String
        get() {
            val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            // Capped at 60 characters.
            return "$m ${Build.MODEL}".take(60)
        }

    fun autorizo(t: String): Boolean = prefs.getBoolean("ok_$t", false)
    /**
     * The flag is only ever set true here, never cleared.
     */
    fun autorizar(t: String) { prefs.edit().putBoolean("ok_$t", true).apply() }

    // Perfil biométrico calibrado, separado POR CONDUCTOR (licencia + nombre como clave).
    private fun clavePerfil(): String {
        // The key changes with token or name, so renaming the driver reads a different, possibly
        // empty profile.
        val t = token ?: "local"
        val n = conductor.trim().lowercase().ifBlank { "conductor" }
        return "perfil:$t:$n"
    }
    var perfil: Perfil?
        get() = Perfil.de(prefs.getString(clavePerfil(), null))
        set(v) { prefs.edit().putString(clavePerfil(), v?.json()).apply() }

    // cola guardada como JSON
    var cola: JSONArray
        get() = try { JSONArray(prefs.getString("cola", "[]")) } catch (e: Exception) { JSONArray() }
        set(v) { prefs.edit().putString("cola", v.toString()).apply() }
}
