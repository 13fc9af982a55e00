/*
 * Attaches a platform Visualizer to an audio session and turns each FFT capture into band levels
 * through SpectrumBands, passing them to onBands. If constructing or configuring the visualizer
 * throws, a warning is logged and visualizer stays null. The callback then never fires and release
 * does nothing.
 */
package ru.solnenex.klee.live

import android.media.audiofx.Visualizer
import android.util.Log

class PlaybackSpectrum(audioSessionId: Int, bands: Int, onBands: (FloatArray) -> Unit) {
    private val visualizer =
        runCatching {
            Visualizer(audioSessionId).apply {
                // Uses the largest supported capture size, capped at 1024.
                captureSize = Visualizer.getCaptureSizeRange()[1].coerceAtMost(CAPTURE_SIZE)
                // Captures at the maximum rate, with waveform capture off and FFT capture on.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            vis: Visualizer,
                            bytes: ByteArray,
                            rate: Int,
                        ) = Unit

                        override fun onFftDataCapture(vis: Visualizer, fft: ByteArray, rate: Int) {
                            onBands(SpectrumBands.fromFft(fft, bands))
                        }
                    },
                    Visualizer.getMaxCaptureRate(),
                    false,
                    true,
                )
                enabled = true
            }
        }.onFailure { Log.w(TAG, "Playback visualizer unavailable", it) }.getOrNull()

    fun release() {
        // Errors while disabling or releasing are ignored.
        runCatching {
            visualizer?.enabled = false
            visualizer?.release()
        }
    }

    private companion object {
        const val TAG = "KleeLive"
        const val CAPTURE_SIZE = 1024
    }
}
