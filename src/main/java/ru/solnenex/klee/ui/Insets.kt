/*
 * Kotlin extensions that pad views by window insets through ViewCompat listeners, and that clip a
 * view to an oval outline. Each inset helper replaces any insets listener already on the view,
 * then requests a fresh insets pass so the padding takes effect immediately.
 */
package ru.solnenex.klee.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Добавляет к исходным отступам вьюхи размеры системных панелей и выреза экрана;
 * верхний и нижний отступы можно отключить.
 */
fun View.padForSystemBars(top: Boolean = true, bottom: Boolean = true) {
    // The original padding is captured once, before the listener is installed, so repeated insets
    // dispatches add to it instead of piling up.
    val base = intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        view.setPadding(
            base[0] + bars.left,
            base[1] + if (top) bars.top else 0,
            base[2] + bars.right,
            base[3] + if (bottom) bars.bottom else 0,
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    requestApplyInsets()
}

/** Нижний отступ вьюхи равен высоте клавиатуры. */
fun View.padForKeyboard() {
    // Only the bottom edge changes: it becomes the IME height, which is 0 while the keyboard is
    // hidden, and any earlier bottom padding is overwritten.
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
        insets
    }
    requestApplyInsets()
}

/** Обрезает вьюху по овалу, вписанному в её границы. */
fun View.clipToCircle() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The oval is recomputed from the view's current size, so equal width and height give
            // a circle.
            outline.setOval(0, 0, view.width, view.height)
        }
    }
    clipToOutline = true
}
