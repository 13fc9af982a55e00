/*
 * The row of dots on the assistant's panel: its motion follows the call's mode, the mic level while
 * listening and the voice bands while speaking.
 */
package ru.solnenex.klee.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin
import ru.solnenex.klee.R

class LiveDotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class Mode { IDLE, CONNECTING, CALM, THINKING, SPEAKING }

    var mode: Mode = Mode.IDLE
        set(value) {
            field = value
            invalidate()
        }

    private var micLevel = 0f
    private val bands = FloatArray(DOTS)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.klee_primary) }

    /** Уровень микрофона 0..1. */
    fun setMicLevel(level: Float) {
        micLevel = level.coerceIn(0f, 1f)
        if (mode == Mode.CALM) invalidate()
    }

    /** Полосы спектра озвучки 0..1; на точку — одна полоса. */
    fun setBands(bands: FloatArray) {
        for (i in 0 until DOTS) this.bands[i] = bands.getOrElse(i * bands.size / DOTS) { 0f }.coerceIn(0f, 1f)
        if (mode == Mode.SPEAKING) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / (DOTS + 1f)
        val base = minOf(step, height.toFloat()) / 5
        val t = SystemClock.uptimeMillis() / 1000f
        for (i in 0 until DOTS) {
            // Each mode turns the dot's index, the time and the live input into a scale.
            val wave = sin(t * 6f - i * 0.9f)
            val scale = when (mode) {
                Mode.IDLE -> 1f
                Mode.CONNECTING -> 1f + 0.3f * wave
                Mode.CALM -> 1f + micLevel * 1.5f
                Mode.THINKING -> 1f + 0.5f * maxOf(0f, wave)
                Mode.SPEAKING -> 1f + bands[i] * 2f
            }
            paint.alpha = if (mode == Mode.CONNECTING) (160 + 95 * wave).toInt() else 255
            canvas.drawCircle(step * (i + 1), height / 2f, base * scale, paint)
        }
        // The timed modes keep drawing; IDLE and the input-driven ones redraw on new input.
        if (mode == Mode.CONNECTING || mode == Mode.THINKING) postInvalidateOnAnimation()
    }

    private companion object {
        const val DOTS = 5
    }
}
