package ru.solnenex.klee.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Есть ли у приложения runtime-разрешение на микрофон. */
fun Context.hasMicPermission() =
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Браузерная часть страницы: запрос микрофона и выбор файлов отдаются активити через [Host].
 */
class ChatChromeClient(private val host: Host) : WebChromeClient() {

    interface Host {
        /** Спросить runtime-разрешение на микрофон; ответ — в [onResult]. */
        fun requestMicPermission(onResult: (Boolean) -> Unit)

        /** Открыть выбор файлов; [callback] получает ровно один ответ. */
        fun pickFiles(params: FileChooserParams, callback: ValueCallback<Array<Uri>>)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only the microphone is ever granted, and only after the app itself holds the permission.
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources) return request.deny()
        host.requestMicPermission { granted ->
            if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else request.deny()
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        host.pickFiles(fileChooserParams, filePathCallback)
        return true
    }
}
