/*
 * Pins CssColor: parse reads rgb() and rgba() text into an opaque ARGB int or null, and luminance
 * weighs the channels to a value from 0 to 1.
 */
package ru.solnenex.klee.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CssColorTest {

    @Test
    fun parsesRgbFormsAndRejectsTransparentOrGarbage() {
        assertEquals(0xFF010203.toInt(), CssColor.parse("rgb(1, 2, 3)"))
        assertEquals(0xFF0A141E.toInt(), CssColor.parse(" rgba(10,20,30,0.87) "))
        assertEquals(0xFF010203.toInt(), CssColor.parse("rgb(1 2 3 / 50%)"))
        // Channels above 255 clamp, so 300 and 999 both become FF.
        assertEquals(0xFFFF00FF.toInt(), CssColor.parse("rgb(300, 0, 999)"))
        // Alpha 0, 0.3 and 30% give null, while 0.87 and 50% above still parse as fully opaque.
        assertNull(CssColor.parse("rgba(0, 0, 0, 0)"))
        assertNull(CssColor.parse("rgba(255, 255, 255, 0.3)"))
        assertNull(CssColor.parse("rgb(1 2 3 / 30%)"))
        for (garbage in listOf(null, "", "transparent", "#ffffff", "rgb(1, 2)", "hsl(0, 0%, 100%)")) {
            // The input doubles as the assert message, so a failure names the case.
            assertNull(garbage, CssColor.parse(garbage))
        }
    }

    @Test
    fun luminanceWeighsChannels() {
        assertEquals(1.0, CssColor.luminance(0xFFFFFFFF.toInt()), 1e-9)
        assertEquals(0.0, CssColor.luminance(0xFF000000.toInt()), 1e-9)
        assertEquals(0.587, CssColor.luminance(0xFF00FF00.toInt()), 1e-9)
        assertEquals(0.114, CssColor.luminance(0xFF0000FF.toInt()), 1e-9)
    }
}
