/*
 * Reduces FFT bins 2 to 95 into bands whose widths grow by a power of 1.5, so low bands cover
 * fewer bins. Each value is the band's mean magnitude divided by 48 and clamped to 0..1.
 */
package ru.solnenex.klee.live

import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow

object SpectrumBands {
    private const val FIRST_BIN = 2
    private const val LAST_BIN = 96
    private const val SPACING = 1.5f
    private const val FULL_SCALE = 48f

    fun fromFft(fft: ByteArray, bands: Int): FloatArray {
        // For a 1024-byte capture this gives min(96, 511) = 96.
        val lastBin = min(LAST_BIN, fft.size / 2 - 1)
        val values = FloatArray(bands)
        if (lastBin <= FIRST_BIN) return values

        var start = FIRST_BIN
        for (band in 0 until bands) {
            if (start >= lastBin) break
            // With 4 bands and lastBin 96, the bands cover bins 2–12, 13–34, 35–62 and 63–95.
            // Coercing the end to at least start + 1 gives each band one or more bins. Bands left
            // after the bins run out stay 0.
            val warped = ((lastBin - FIRST_BIN) *
                ((band + 1f) / bands).pow(SPACING)).toInt()
            val end = (FIRST_BIN + warped).coerceIn(start + 1, lastBin)
            var magnitude = 0f
            for (bin in start until end) {
                val j = bin * 2
                magnitude += hypot(fft[j].toDouble(), fft[j + 1].toDouble()).toFloat()
            }
            values[band] = (magnitude / (end - start) / FULL_SCALE).coerceIn(0f, 1f)
            start = end
        }
        return values
    }
}
