package app.vigila.conductor

/**
 * Lo que el [Motor] pide al mundo: voz, sirena, pitido, perfil aprendido, eventos para el
 * panel, alerta crítica y fin del turno. La implementa [VigilaService].
 */
interface Salida {
    /** Dice el texto; `fin` corre cuando la voz terminó. */
    fun decir(texto: String, fin: (() -> Unit)? = null)
    fun sirena(on: Boolean)
    fun pitido()
    fun guardarPerfil(p: Perfil)
    fun evento(tipo: String, txt: String, extra: Map<String, Any?> = emptyMap())
    fun alertaCritica()
    fun terminarTurno()
}
