/*
 * Drives the call panel's views, which are looked up once from the root. It maps call states to a
 * status text, a status dot colour, an optional pulse, and a mode for the animated dots. Callers
 * switch the panel with reset, the show methods and stop. showError and showBlocked hide or reveal
 * parts that only reset brings back. The status method owns the single pulse animator: every
 * status change cancels the previous one, and stop ends it when the call finishes.
 */
package ru.solnenex.klee.assistant

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.LayerDrawable
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ru.solnenex.klee.R
import ru.solnenex.klee.live.LiveState
import ru.solnenex.klee.ui.LiveDotsView
import ru.solnenex.klee.ui.clipToCircle

/**
 * Визуальная часть звонка: статусная точка, таймер, текст, ошибка/блокировка.
 */
class CallSheet(
    root: View,
    onClose: () -> Unit,
    onOpenApp: () -> Unit,
) {

    private val context = root.context
    private val statusDot: ImageView = root.findViewById(R.id.status_dot)
    private val stateView: TextView = root.findViewById(R.id.state)
    private val clockView: TextView = root.findViewById(R.id.clock)
    private val messageView: TextView = root.findViewById(R.id.message)
    private val actionButton: View = root.findViewById(R.id.action)

    val panel: View = root.findViewById(R.id.panel)

    val dots: LiveDotsView = root.findViewById(R.id.dots)

    /**
     * Holds at most one running pulse; it repeats forever, so it has to be cancelled through
     * status or stop.
     */
    private var ping: ObjectAnimator? = null

    init {
        // Аватар обрезается по кругу.
        root.findViewById<View>(R.id.avatar).clipToCircle()
        root.findViewById<View>(R.id.close).setOnClickListener { onClose() }
        actionButton.setOnClickListener { onOpenApp() }
    }

    /**
     * Restores what showBlocked and showError changed, but leaves the state text and the status
     * dot untouched.
     */
    fun reset() {
        messageView.visibility = View.GONE
        actionButton.visibility = View.GONE
        dots.visibility = View.VISIBLE
        clockView.text = ""
    }

    /** Ожидание подключения: подпись, пульсирующая точка, точки в режиме подключения. */
    fun showWaiting(labelRes: Int) {
        stateView.setText(labelRes)
        status(R.color.klee_warning, pulse = true)
        dots.mode = LiveDotsView.Mode.CONNECTING
    }

    fun showState(state: LiveState) {
        stateView.text = when (state) {
            LiveState.CONNECTING -> context.getString(R.string.state_connecting)
            // oneOf picks a random phrase each time, so the same state can show different wording
            // on repeated calls.
            LiveState.LISTENING -> context.oneOf(R.array.state_listening)
            LiveState.RECORDING -> context.getString(R.string.state_recording)
            LiveState.THINKING -> context.oneOf(R.array.state_thinking)
            LiveState.SPEAKING -> context.getString(R.string.state_speaking)
            LiveState.ENDED -> context.oneOf(R.array.state_ended)
        }
        when (state) {
            LiveState.CONNECTING, LiveState.THINKING ->
                status(R.color.klee_warning, pulse = true)
            LiveState.LISTENING -> status(R.color.klee_positive, pulse = false)
            LiveState.RECORDING -> status(R.color.klee_positive, pulse = true)
            LiveState.SPEAKING -> status(R.color.klee_primary, pulse = false)
            LiveState.ENDED -> status(R.color.klee_text_faint, pulse = false)
        }
        dots.mode = when (state) {
            LiveState.CONNECTING -> LiveDotsView.Mode.CONNECTING
            // Listening and recording share calm dots and differ only in whether the status dot
            // pulses.
            LiveState.LISTENING, LiveState.RECORDING -> LiveDotsView.Mode.CALM
            LiveState.THINKING -> LiveDotsView.Mode.THINKING
            LiveState.SPEAKING -> LiveDotsView.Mode.SPEAKING
            LiveState.ENDED -> LiveDotsView.Mode.IDLE
        }
    }

    fun showClock(seconds: Int) {
        // Splits the total into minutes and seconds; for example, 125 seconds gives 2 and 5 as the
        // format arguments.
        clockView.text = context.getString(R.string.call_clock, seconds / 60, seconds % 60)
    }

    fun showError(message: String) {
        // The transition starts before the visibility changes, so it captures the old layout and
        // animates the panel to its new size.
        resize()
        messageView.text = message
        messageView.visibility = View.VISIBLE
        // The state text and the action button are left unchanged here.
        dots.mode = LiveDotsView.Mode.IDLE
        status(R.color.klee_negative, pulse = false)
    }

    /** Объясняет блокировку и показывает кнопку перехода в приложение. */
    fun showBlocked(messageRes: Int) {
        resize()
        stateView.setText(R.string.assistant_blocked)
        status(R.color.klee_text_faint, pulse = false)
        clockView.text = ""
        messageView.setText(messageRes)
        messageView.visibility = View.VISIBLE
        // The dots stay hidden until reset; showError alone does not show them again.
        dots.visibility = View.GONE
        actionButton.visibility = View.VISIBLE
    }

    fun stop() {
        // The dot keeps its current colour and whatever alpha it had when the animator was
        // cancelled.
        ping?.cancel()
        ping = null
        dots.mode = LiveDotsView.Mode.IDLE
    }

    private fun status(colorRes: Int, pulse: Boolean) {
        // mutate keeps the tint from leaking to other views that share this drawable's state. The
        // code requires a LayerDrawable that contains a layer with id fill.
        val fill = (statusDot.drawable.mutate() as LayerDrawable)
            .findDrawableByLayerId(R.id.fill)
        fill.setTintList(ColorStateList.valueOf(context.getColor(colorRes)))
        ping?.cancel()
        ping = null
        // A cancelled animator leaves alpha at its mid-pulse value, so it is set back to fully
        // opaque before any new pulse.
        statusDot.alpha = 1f
        if (!pulse) return
        // Fades from 1 to 0.3 over 550 ms and then reverses, giving a full cycle of about 1.1 s.
        ping = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 1f, 0.3f).apply {
            duration = PING_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /** Плавно анимирует изменение размера панели. */
    private fun resize() {
        // Does nothing when the panel has no ViewGroup parent.
        val parent = panel.parent as? ViewGroup ?: return
        TransitionManager.beginDelayedTransition(parent, RESIZE)
    }

    /**
     * random() throws on an empty array, so every array used here needs at least one entry.
     */
    private fun Context.oneOf(arrayRes: Int): String =
        resources.getStringArray(arrayRes).random()

    private companion object {
        /** Медленный «ping» точки: один цикл ~1.1 c. */
        const val PING_MS = 550L

        // One 180 ms transition is shared by every resize.
        val RESIZE = AutoTransition().apply { duration = 180 }
    }
}
