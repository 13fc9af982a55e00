/*
 * Parses CSS rgb and rgba strings into opaque ARGB ints and estimates their brightness. parse
 * rejects strings it cannot match and mostly transparent colours, and drops the alpha of the
 * colours it accepts.
 */
package ru.solnenex.klee.ui

/** Разбор цветов из CSS в формах `rgb(...)` и `rgba(...)`. */
object CssColor {

    /** Три канала и необязательная альфа: `rgb(1,2,3)`, `rgba(1, 2, 3, 0.87)`, `rgb(1 2 3 / 50%)`. */
    private val RGB = Regex(
        """rgba?\(\s*(\d+)[,\s]+(\d+)[,\s]+(\d+)(?:\s*[,/]\s*([\d.]+%?))?\s*\)""",
    )

    /** Приблизительная яркость цвета от 0 до 1. */
    fun luminance(argb: Int): Double {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // The weights are the Rec. 601 luma coefficients, so white gives 1.0 and pure green gives
        // about 0.587.
        return (0.299 * r + 0.587 * g + 0.114 * b) / 255
    }

    /**
     * Цвет как непрозрачный `0xFFRRGGBB`; null, если строка не разобрана
     * или цвет слишком прозрачный.
     */
    fun parse(css: String?): Int? {
        val match = RGB.find(css?.trim().orEmpty()) ?: return null
        // Channels above 255 are clamped, so rgb(300, 0, 0) gives red 255; the regex admits only
        // digits, so no negative value reaches this line.
        val (r, g, b) = match.groupValues.subList(1, 4).map { it.toInt().coerceIn(0, 255) }
        // A missing alpha counts as 1.0, while rgba(0,0,0,0.3) or 30% falls below 0.5 and returns
        // null.
        if (alpha(match.groupValues[4]) < MIN_ALPHA) return null
        return 0xff000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    private fun alpha(raw: String): Double = when {
        raw.isEmpty() -> 1.0
        // A percentage is divided by 100, so 50% gives 0.5; if the number before the sign does not
        // parse, the colour counts as fully opaque.
        raw.endsWith("%") -> (raw.dropLast(1).toDoubleOrNull() ?: 100.0) / 100
        else -> raw.toDoubleOrNull() ?: 1.0
    }

    /** Цвета прозрачнее этого порога не принимаются. */
    private const val MIN_ALPHA = 0.5
}
