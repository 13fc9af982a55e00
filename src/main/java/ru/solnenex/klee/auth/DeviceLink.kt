package ru.solnenex.klee.auth

import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.core.Http

/**
 * Связь устройства с аккаунтом: веб-сессия WebView (cookie) меняется на токен устройства,
 * который хранит [TokenStore].
 */
class DeviceLink(private val tokens: TokenStore) {

    val isLinked: Boolean get() = tokens.get() != null

    /** WebView держит cookie сервера Klee — пользователь вошёл на сайте. */
    fun hasWebSession(): Boolean = !cookies().isNullOrEmpty()

    /** Cookie веб-сессии → токен устройства. false — при любой неудаче. */
    suspend fun linkFromWebSession(): Boolean {
        val cookies = cookies() ?: return false
        val token = runCatching { post(LINK, "Cookie", cookies) }.getOrNull()?.second?.optString("token")
        if (token.isNullOrEmpty()) return false
        tokens.set(token)
        return true
    }

    /** Обновляет токен; 401 — токен отозван и забывается, без связи — остаётся прежним. */
    suspend fun refresh() {
        val token = tokens.get() ?: return
        val (code, body) = runCatching { post(REFRESH, "Authorization", "Bearer $token") }.getOrNull() ?: return
        if (code == 401) tokens.set(null)
        else body?.optString("token")?.takeIf { it.isNotEmpty() }?.let(tokens::set)
    }

    /** Сообщает серверу и забывает токен, даже если сервер недоступен. */
    suspend fun unlink() {
        val token = tokens.get() ?: return
        runCatching { post(UNLINK, "Authorization", "Bearer $token") }
        tokens.set(null)
    }

    private fun cookies(): String? = CookieManager.getInstance().getCookie(AppConfig.baseUrl)

    /** The answer's code, and its JSON when it succeeded; throws when the server can't be reached. */
    private suspend fun post(path: String, header: String, value: String): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(AppConfig.api(path)).header(header, value)
                .post("{}".toRequestBody(JSON)).build()
            Http.client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                response.code to body?.takeIf { response.isSuccessful }?.let(::JSONObject)
            }
        }

    private companion object {
        const val LINK = "/api/app/device/link"
        const val REFRESH = "/api/app/device/refresh"
        const val UNLINK = "/api/app/device/unlink"
        val JSON = "application/json".toMediaType()
    }
}
