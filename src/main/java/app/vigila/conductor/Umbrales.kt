/*
 * Holds one set of mutable Double values, one of them nullable, plus a fixed aprendido flag.
 */
package app.vigila.conductor

data class Umbrales(
    var closeR: Double, var openR: Double,
    var parpC: Double, var parpA: Double, var parpCAbajo: Double?,
    var mar: Double, var marMin: Double,
    var jaw: Double, var jr: Double, var abajo: Double,
    var signo: Double, var lado: Double,
    val aprendido: Boolean
)
