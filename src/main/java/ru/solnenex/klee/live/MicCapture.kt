/*
 * Captures microphone audio and hands it on in fixed-size chunks. start() builds the recorder,
 * attaches whichever voice effects the device offers, starts recording and launches a worker
 * thread that runs pump; stop() undoes these steps in reverse. The volatile running flag is the
 * only signal between the caller and the worker, and muted is read by the worker on each chunk.
 * pump reuses one buffer for every chunk, so onChunk receivers must copy the bytes before
 * returning if they keep them.
 */
package ru.solnenex.klee.live

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import kotlin.concurrent.thread
import kotlin.math.sqrt

// Records 16 kHz mono PCM from the voice-communication source in 100 ms chunks on a
// background thread, enabling the platform echo canceller, gain control and noise
// suppressor where they are available.
@SuppressLint("MissingPermission")
class MicCapture(
    private val onChunk: (pcm16le: ByteArray, length: Int) -> Unit,
    private val onLevel: (Float) -> Unit,
) {

    /**
     * When true, the chunk still goes through MicGain, so the gain estimate keeps adapting, but
     * the level is reported as 0 and the chunk is dropped.
     */
    @Volatile
    var muted: Boolean = false

    private var record: AudioRecord? = null
    private var worker: Thread? = null
    private val effects = mutableListOf<AudioEffect>()

    @Volatile
    private var running = false

    private val gain = MicGain()

    /**
     * Returns true if capture is already running. Returns false if the buffer-size query, recorder
     * initialisation or recording start fails, and each failure path releases what it created.
     */
    fun start(): Boolean {
        if (running) return true
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBuffer <= 0) return false
        // The buffer holds at least four chunks, 12800 bytes or 400 ms, even when the platform
        // minimum is smaller.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, // applies platform voice filters
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            maxOf(minBuffer, CHUNK_BYTES * 4),
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return false
        }
        // Effects are attached to the recorder's session and released with it; create may return
        // null, which leaves that effect off.
        if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(recorder.audioSessionId)?.let { it.enabled = true; effects += it }
        if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(recorder.audioSessionId)?.let { it.enabled = true; effects += it }
        if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(recorder.audioSessionId)?.let { it.enabled = true; effects += it }

        recorder.startRecording()
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            effects.onEach { it.release() }.clear()
            recorder.release()
            return false
        }
        record = recorder
        // Set before the thread starts; otherwise pump's loop would see false and exit at once.
        running = true
        worker = thread(name = "klee-mic") { pump(recorder) }
        return true
    }

    fun stop() {
        // Cleared first so pump's loops exit, then the thread is joined for up to 500 ms before
        // the recorder and effects are released.
        running = false
        worker?.join(JOIN_TIMEOUT_MS)
        worker = null
        record?.let {
            /**
             * Wrapped in runCatching so release still runs if stop throws.
             */
            runCatching { it.stop() }
            it.release()
        }
        record = null
        effects.onEach { it.release() }.clear()
    }

    /**
     * Repeats reads until a full 3200-byte chunk is filled. A read of 0 is retried, and a negative
     * error code ends the thread. A partial chunk left when stopping is discarded.
     */
    private fun pump(recorder: AudioRecord) {
        val buffer = ByteArray(CHUNK_BYTES)
        while (running) {
            var filled = 0
            while (filled < CHUNK_BYTES && running) {
                val n = recorder.read(buffer, filled, CHUNK_BYTES - filled)
                if (n > 0) filled += n else if (n < 0) return
            }
            if (filled < CHUNK_BYTES) return
            // Gain is applied in place, so both the level and onChunk see the amplified samples.
            gain.process(buffer, filled)
            onLevel(if (muted) 0f else rms(buffer))
            if (!muted) onChunk(buffer, filled)
        }
    }

    /**
     * Decodes signed 16-bit little-endian samples. The high byte keeps its sign and the low byte
     * is masked. A chunk in which every sample is 16384 gives 0.5.
     */
    private fun rms(pcm: ByteArray): Float {
        var sum = 0.0
        var i = 0
        while (i < pcm.size - 1) {
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)) / 32768.0
            sum += s * s
            i += 2
        }
        return sqrt(sum / (pcm.size / 2)).toFloat()
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes.
         */
        private const val CHUNK_BYTES = 3200 // 100 ms @ 16 kHz mono s16le
        private const val JOIN_TIMEOUT_MS = 500L
    }
}
