/*
 * Plays a queue of in-memory encoded audio blobs through a single ExoPlayer and reports when the
 * queue has played out. push appends each blob as its own media source and restarts the player if
 * it is idle or ended. The generated audio session id is shared with PlaybackSpectrum, so its
 * visualizer analyses this player's output.
 */
package ru.solnenex.klee.live

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class OpusPlayback(
    context: Context,
    spectrumBands: Int,
    onSpectrum: (FloatArray) -> Unit,
    private val onIdle: () -> Unit,
) {
    /**
     * Generated before the player is built so the player and the visualizer use the same session.
     */
    private val sessionId = Util.generateAudioSessionIdV21(context)
    private val player = ExoPlayer.Builder(context.applicationContext).build().apply {
        setAudioSessionId(sessionId)
        // The false argument means ExoPlayer does not manage audio focus for this player.
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_ASSISTANT)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            false,
        )
        addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        onIdle()
                    }
                }
            },
        )
        // Each prepare or seek in push starts sound without a separate play call.
        playWhenReady = true
    }
    private val spectrum = PlaybackSpectrum(sessionId, spectrumBands, onSpectrum)

    /**
     * True only while items are queued and the player is buffering or ready.
     */
    val busy: Boolean
        get() = player.mediaItemCount > 0 &&
            player.playbackState != Player.STATE_ENDED &&
            player.playbackState != Player.STATE_IDLE

    /**
     * The blob is served from memory, so Uri.EMPTY only fills the required URI slot.
     */
    fun push(blob: ByteArray) {
        val factory = DataSource.Factory { ByteArrayDataSource(blob) }
        val source = ProgressiveMediaSource.Factory(factory)
            .createMediaSource(MediaItem.fromUri(Uri.EMPTY))
        // Read before adding, so it equals the new item's index. When the player has ended, seekTo
        // starts at this blob rather than replaying earlier ones. While buffering or ready, the
        // blob simply queues behind the current item.
        val startIndex = player.mediaItemCount
        player.addMediaSource(source)
        when (player.playbackState) {
            Player.STATE_IDLE -> player.prepare()
            Player.STATE_ENDED -> player.seekTo(startIndex, 0)
        }
    }

    fun flush() {
        // stop leaves the player idle, so the next push calls prepare again.
        player.stop()
        player.clearMediaItems()
    }

    fun release() {
        spectrum.release()
        player.release()
    }
}
