package ru.solnenex.klee.chat

import android.app.Activity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.view.WindowCompat
import ru.solnenex.klee.ui.CssColor

/**
 * Обвязка поверх страницы чата. Всё, что страница и приложение говорят друг другу, идёт
 * через мост `KleeApp`: страница забирает черновик, открывает настройку и сообщает свой фон,
 * в который красятся [root] и системные панели.
 */
class PageChrome(
    private val activity: Activity,
    private val root: View,
    private val onOpenSetup: () -> Unit,
    private val takeDraft: () -> String?,
) {

    /** Даёт странице мост; вызывать до первой загрузки. */
    fun attach(webView: WebView) = webView.addJavascriptInterface(Bridge(), BRIDGE)

    /** После каждой загрузки страница сообщает свой фон. */
    fun watch(webView: WebView) = webView.evaluateJavascript(REPORT_COLOR, null)

    private fun paint(color: Int) {
        root.setBackgroundColor(color)
        val window = activity.window
        window.statusBarColor = color
        window.navigationBarColor = color
        // Dark icons on a light page, light icons on a dark one.
        val light = CssColor.luminance(color) > 0.5
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    /** The page calls these on a WebView thread, so UI work is posted to the main thread. */
    private inner class Bridge {
        /** Черновик в JSON `{"text":…,"send":…}` один раз, дальше null. */
        @JavascriptInterface
        fun takeDraft(): String? = this@PageChrome.takeDraft()

        @JavascriptInterface
        fun openSetup() = activity.runOnUiThread(onOpenSetup)

        /** Фон страницы как CSS-цвет; непрозрачный и разобранный красит окно. */
        @JavascriptInterface
        fun setPageColor(css: String?) {
            val color = CssColor.parse(css) ?: return
            activity.runOnUiThread { paint(color) }
        }
    }

    private companion object {
        const val BRIDGE = "KleeApp"
        const val REPORT_COLOR =
            "KleeApp.setPageColor(getComputedStyle(document.body).backgroundColor)"
    }
}
