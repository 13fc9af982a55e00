/*
 * Slides the assistant's panel in from below and out again.
 */
package ru.solnenex.klee.ui

import android.view.View

class SheetAnimator(private val panel: View) {

    /** Панель выезжает снизу. */
    fun enter() {
        panel.animate().cancel()
        // Before the first layout the panel has no height yet, so it starts a screen's worth below.
        panel.translationY = offscreen()
        panel.animate().translationY(0f).setDuration(ENTER_MS).start()
    }

    /** Панель уезжает вниз, затем [onEnd]. */
    fun exit(onEnd: () -> Unit) {
        panel.animate().cancel()
        panel.animate().translationY(offscreen()).setDuration(EXIT_MS).withEndAction(onEnd).start()
    }

    /** Останавливает анимацию и ставит панель на место. */
    fun reset() {
        panel.animate().cancel()
        panel.translationY = 0f
    }

    private fun offscreen(): Float =
        panel.height.takeIf { it > 0 }?.toFloat() ?: panel.resources.displayMetrics.heightPixels.toFloat()

    private companion object {
        const val ENTER_MS = 260L
        const val EXIT_MS = 200L
    }
}
