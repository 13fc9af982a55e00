package ru.solnenex.klee.live

import kotlin.math.abs

// Auto-gain: scale the live frame toward a fixed target peak, so quiet or distant speech
// is raised to a usable level. Only frames above the noise gate move the peak
// estimate - pauses freeze it.
class MicGain {

    private var speechPeak = INITIAL_PEAK
    private var gain = TARGET_PEAK / INITIAL_PEAK

    fun process(pcm: ByteArray, length: Int) {
        val samples = length / 2
        var peak = 0
        // abs(-32768) is 32768, so a full-scale negative sample reads as level 1.0.
        for (i in 0 until samples) peak = maxOf(peak, abs(sample(pcm, i)))
        val level = peak / FULL_SCALE
        if (level > NOISE_GATE) {
            speechPeak = maxOf(level, speechPeak * PEAK_DECAY)
        }
        // Never below 1, so frames are never attenuated. The start gain is 0.5 / 0.03, about 16.7.
        val ideal = (TARGET_PEAK / speechPeak).coerceIn(1f, MAX_GAIN)
        // Example: gain 1 and ideal 17 give 1 + 16 * 0.25 = 5 on the next frame.
        gain = if (ideal < gain) ideal else gain + (ideal - gain) * RISE

        for (i in 0 until samples) {
            // Clipped symmetrically to ±32767.
            val scaled = (sample(pcm, i) * gain).toInt().coerceIn(-LIMIT, LIMIT)
            pcm[i * 2] = scaled.toByte()
            pcm[i * 2 + 1] = (scaled shr 8).toByte()
        }
    }

    val currentGain: Float get() = gain

    private fun sample(pcm: ByteArray, i: Int): Int =
        (pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)

    private companion object {
        const val FULL_SCALE = 32768f
        const val LIMIT = 32767
        // Upper bound on the applied gain.
        const val MAX_GAIN = 64f
        // Peak level the gain aims for, as a fraction of full scale.
        const val TARGET_PEAK = 0.5f
        // A louder peak counts immediately; otherwise the held peak decays by this
        // factor on each frame above the noise gate.
        const val PEAK_DECAY = 0.983f
        const val INITIAL_PEAK = 0.03f
        const val NOISE_GATE = 0.002f
        // Fast toward lower targets (clipping protection), slow toward higher ones.
        const val RISE = 0.25f
    }
}
