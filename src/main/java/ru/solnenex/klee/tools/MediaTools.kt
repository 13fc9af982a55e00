/*
 * Controls media playback, media-stream volume and the camera torch through system services. Each
 * tool checks its arguments and returns a failure result before touching any service. The tools
 * are published by name through all, while mediaVolumePercent reads the current level back using
 * the inverse of setVolume's scaling.
 */
package ru.solnenex.klee.tools

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.view.KeyEvent
import kotlin.math.roundToInt

object MediaTools {
    /** Действия плеера → коды медиакнопок. */
    private val mediaKeys: Map<String, Int> = mapOf(
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY,
        "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
        "toggle" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        "next" to KeyEvent.KEYCODE_MEDIA_NEXT,
        "previous" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    private val mediaControl = DeviceTool { args, ctx ->
        val action = args.optString("action")
        val keyCode = mediaKeys[action]
            ?: return@DeviceTool ToolResult.fail("неизвестное действие «$action»")
        val audio = ctx.context.audioManager()
        // A full press is a down event followed by an up event for the same key code.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        ToolResult.ok("Команда плееру отправлена.")
    }

    private val setVolume = DeviceTool { args, ctx ->
        val percent = args.optInt("percent", -1)
        if (percent !in 0..100) return@DeviceTool ToolResult.fail("громкость задаётся от 0 до 100")
        val audio = ctx.context.audioManager()
        // The percentage is scaled to the device's step count, e.g. max 15 at 50% gives 7.5, which
        // rounds to 8.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (max * percent / 100.0).roundToInt(),
            // Показать шторку громкости.
            AudioManager.FLAG_SHOW_UI,
        )
        ToolResult.ok("Громкость $percent%.")
    }

    private val flashlight = DeviceTool { args, ctx ->
        if (!args.has("on")) return@DeviceTool ToolResult.fail("не указано, включить или выключить")
        val on = args.optBoolean("on")
        val cameras = ctx.context.getSystemService(CameraManager::class.java)
        // The first camera that reports a flash unit is used. Comparing with true treats a null
        // characteristic as no flash.
        val torchCamera = cameras.cameraIdList.firstOrNull {
            cameras.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return@DeviceTool ToolResult.fail("на телефоне нет фонарика")
        cameras.setTorchMode(torchCamera, on)
        ToolResult.ok(if (on) "Фонарик включён." else "Фонарик выключен.")
    }

    val all: Map<String, DeviceTool> = mapOf(
        "media_control" to mediaControl,
        "set_volume" to setVolume,
        "flashlight" to flashlight,
    )

    /** Текущая громкость медиапотока в процентах. */
    fun mediaVolumePercent(context: Context): Int {
        val audio = context.audioManager()
        // The max is clamped to at least 1 so a zero maximum cannot divide by zero. For example,
        // volume 8 of 15 reads as 53%.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0 / max).roundToInt()
    }

    private fun Context.audioManager(): AudioManager = getSystemService(AudioManager::class.java)
}
