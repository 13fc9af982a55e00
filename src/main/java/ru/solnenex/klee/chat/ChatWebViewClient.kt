package ru.solnenex.klee.chat

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import ru.solnenex.klee.core.AppConfig

/**
 * Удерживает навигацию в пределах хоста Klee: свои страницы грузятся во вьюхе,
 * любой внешний URL уходит в системный браузер. О каждой загрузке страницы
 * сообщает через [onPageLoaded].
 */
class ChatWebViewClient(
    private val onPageLoaded: () -> Unit,
) : WebViewClient() {

    /**
     * Parsed once; hosts are compared exactly, so even a subdomain of the base host opens in the
     * browser.
     */
    private val appHost = Uri.parse(AppConfig.baseUrl).host

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.host == appHost) return false     // своё — грузим во вьюхе
        // If no app can handle the URL, the error is swallowed and the WebView still stays on the
        // current page.
        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) = onPageLoaded()

    // Догоняет переходы внутри SPA, которые не вызывают onPageFinished.
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) =
        onPageLoaded()
}
