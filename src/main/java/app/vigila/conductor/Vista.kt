package app.vigila.conductor

// Estado de la interfaz, con cada campo ya resuelto.
data class Vista(
    val vigilando: Boolean = false,
    val banner: String? = null,
    val bannerTipo: String = "",
    val nivelTxt: String = "",
    val nivel: Int = 0,
    val nivelCat: Int = 0,
    val ojos: String? = null,
    val ojosCerrados: Boolean = false,
    val acciones: String? = null,
    val micro: Int = 0,
    val cabeceos: Int = 0,
    val bostezos: Int = 0,
    val lentos: Int = 0,
    val perclos: Int = 0,
    val tiempo: String = "0:00",
    val sensores: String = "",
    val informe: String? = null,
    val gps: String? = null,
    val gpsMal: Boolean = false,
    val cuadros: Int = 0,
    val error: String? = null,
)
