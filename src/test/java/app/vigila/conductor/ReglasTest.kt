/*
 * Robolectric tests of the rules the app builds on: trial days and plan status in Almacen, Perfil
 * JSON round trips and per-driver storage, the face ratios and head angles in Geo, the number and
 * time formatters, and parsing of link tokens and Vinculo. Each test starts from limpiar(), so
 * stored values do not carry over between tests. Inside a test the asserts run in order, because
 * later ones depend on fields that earlier lines set on Almacen.
 */
package app.vigila.conductor

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las reglas en que se apoyan los trabajos: prueba gratis, perfiles, geometría, formatos y enlaces. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    /**
     * Clears Almacen before every test, which is why the first assert in diasDePruebaYPlan sees
     * the full trial.
     */
    @Before fun antes() = limpiar()

    @Test fun diasDePruebaYPlan() {
        // With no trial end stored, the full 7 days are reported.
        assertEquals(7, Almacen.diasPrueba())
        Almacen.pruebaHasta = System.currentTimeMillis() + 36 * 3_600_000L
        // 36 hours left is 1.5 days and is expected to count as 2, so a partial day rounds up.
        assertEquals(2, Almacen.diasPrueba())
        Almacen.pruebaHasta = System.currentTimeMillis() - 1
        // An end 1 ms in the past gives 0, not a negative count.
        assertEquals(0, Almacen.diasPrueba())
        Almacen.estadoTelefono = "aprobado"
        // An approved phone alone is not a plan: conPlan also needs the token set on the next
        // line.
        assertFalse(Almacen.conPlan())
        Almacen.token = "tkKLT308q7Mx9pL4"
        assertTrue(Almacen.conPlan())
        // Going back to pending removes the plan even with a token, so both conditions are
        // checked.
        Almacen.estadoTelefono = "pendiente"
        assertFalse(Almacen.conPlan())
    }

    @Test fun perfilPorConductorYSuJson() {
        // Several fields are null, so the round trip also covers absent optional values.
        val p = Perfil(5L, 0.4, null, 0.2, 0.3, null, 1.2, 0.8, -25.0, 40.0, true, false)
        assertEquals(p, Perfil.de(p.json()))
        assertFalse(JSONObject(p.json()).has("dParp"))
        // Perfil.de gives null, not a partial profile, for null input, non-JSON text, a changed
        // "v", a missing "v" or a missing "rc".
        assertNull(Perfil.de(null))
        assertNull(Perfil.de("no es json"))
        assertNull(Perfil.de(JSONObject(p.json()).put("v", 3).toString()))
        assertNull(Perfil.de(JSONObject(p.json()).apply { remove("v") }.toString()))
        assertNull(Perfil.de(JSONObject(p.json()).apply { remove("rc") }.toString()))
        // Un perfil por vínculo y conductor.
        Almacen.conductor = "Ana"; Almacen.perfil = p
        // Driver names match ignoring case and surrounding spaces, so " ana " finds the profile
        // stored under the other spelling.
        Almacen.conductor = " ana "; assertEquals(p, Almacen.perfil)
        Almacen.conductor = "Luis"; assertNull(Almacen.perfil)
        // A token switches to a different link, and the same driver has no profile there, so
        // profiles are keyed by link and driver.
        Almacen.conductor = "Ana"; Almacen.token = "tkKLT308q7Mx9pL4"; assertNull(Almacen.perfil)
    }

    @Test fun geometriaDeLaCara() {
        // All coordinates start at zero, so only the values set below affect each ratio.
        val p = List(478) { floatArrayOf(0f, 0f, 0f) }
        val ojo = Geo.R_EYE
        // The expected 0.25 matches the vertical gaps 4 and 6 over twice the width 20: (4 + 6) /
        // 40.
        p[ojo[3]][0] = 20f
        p[ojo[5]][1] = 4f; p[ojo[4]][1] = 6f
        assertEquals(0.25, Geo.ear(p, ojo, 1.0, 1.0), 1e-9)
        // The first scale multiplies horizontal distances: at 0.5 the width of 20 becomes 10 and
        // the ratio doubles.
        assertEquals(0.25 * 2, Geo.ear(p, ojo, 0.5, 1.0), 1e-9)
        // Puntos que coinciden: una razón muy grande, no infinito ni NaN.
        assertEquals(4e6, Geo.ear(p, Geo.L_EYE.copyOf().also { it[1] = ojo[5] }, 1.0, 1.0), 1.0)
        // The expected 0.2 is the y gap 3 − 1 = 2 between points 13 and 14 over the x of 10 at
        // point 291.
        p[13][1] = 1f; p[14][1] = 3f; p[291][0] = 10f
        assertEquals(0.2, Geo.mar(p, 1.0, 1.0), 1e-9)
        // The expected 1.5 is the z of 6 at point 152 over the x distance 4 between points 263 and
        // 33.
        p[152][2] = 6f; p[263][0] = 4f; p[33][0] = 0f
        assertEquals(1.5, Geo.mandibula(p, 1.0, 1.0), 1e-9)
        // Null, or an array of the wrong size such as 10 values, falls back to zero angles.
        assertEquals(0.0 to 0.0, Geo.angulos(null))
        assertEquals(0.0 to 0.0, Geo.angulos(FloatArray(10) { 1f }))
        val (pitch, yaw) = Geo.angulos(matriz(25.0, -40.0))
        assertEquals(25.0, pitch, 1e-4); assertEquals(-40.0, yaw, 1e-4)
    }

    @Test fun formatosYPercentiles() {
        // Input is unsorted; 0.5 on four values gives 3.0, the upper middle, and 1.0 gives the
        // maximum.
        assertEquals(3.0, pctl(listOf(4.0, 1.0, 3.0, 2.0), 0.5), 0.0)
        assertEquals(4.0, pctl(listOf(4.0, 1.0, 3.0, 2.0), 1.0), 0.0)
        assertNull(mediana(emptyList()))
        // 59,999 ms shows as 0:59, so partial seconds are dropped; 3,723,000 ms is 1 h 2 min 3 s.
        assertEquals("0:59", fmtT(59_999))
        assertEquals("1:02:03", fmtT(3_723_000))
        // Angles wrap into the range −180 to 180: −190 → 170, 190 → −170, and 540 lands on −180.
        assertEquals(170.0, envolver(-190.0), 1e-9)
        assertEquals(-170.0, envolver(190.0), 1e-9)
        assertEquals(-180.0, envolver(540.0), 1e-9)
        assertEquals("—", f2(null))
        // Compared through String.format, so the default locale's decimal separator does not
        // matter.
        assertEquals(String.format("%.2f", 1.23), f2(1.234))
    }

    @Test fun enlacesYVehiculos() {
        // The token is found inside surrounding text; a /c/ path or a too-short token gives null.
        assertEquals("tkKLT308q7Mx9pL4", Red.tokenDe("Tu enlace: https://vigila.app/v/tkKLT308q7Mx9pL4 gracias"))
        assertNull(Red.tokenDe("https://vigila.app/c/ABC-234"))
        assertNull(Red.tokenDe("https://vigila.app/v/corto"))
        // A supervisor without a name becomes "", a blank brand name gives a null marca while its
        // color is still kept, and activo defaults to true.
        val v = Vinculo.de(JSONObject("""{"placa":"KLT308","supervisores":[{"nombre":"Ana"},{}],"marca":{"nombre":" ","color":"#1E40AF"}}"""))
        assertEquals(listOf("Ana", ""), v.supervisores)
        assertTrue(v.activo); assertNull(v.marca); assertEquals("#1E40AF", v.color)
        assertEquals(emptyList<String>(), Vinculo.de(JSONObject("{}")).supervisores)
    }
}
