/*
 * Repaints the screen with pintar for every value Estado.vista emits.
 */
package app.vigila.conductor

suspend fun MainActivity.observarVista() {
        Estado.vista.collect { pintar(it) }
    }
