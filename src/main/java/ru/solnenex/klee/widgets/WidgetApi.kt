/*
 * Fetches the widget snapshot JSON from the server on the IO dispatcher and maps the outcome to a
 * WidgetFetch. A 401 becomes Unlinked and a 402 becomes NoAccess. Any other non-success code, a
 * missing or unparseable body, or a thrown exception becomes Failed.
 */
package ru.solnenex.klee.widgets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.core.Http

/**
 * `GET /api/app/widgets`: собранный сервером срез для виджетов.
 */
object WidgetApi {
    private const val PATH = "/api/app/widgets"

    suspend fun fetch(token: String): WidgetFetch = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(AppConfig.api(PATH))
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        // runCatching turns network and I/O exceptions into Failed, and use closes the response in
        // every branch.
        runCatching {
            Http.client.newCall(request).execute().use { response ->
                when {
                    // 401: токен не принят — уходим на вход.
                    response.code == 401 -> WidgetFetch.Unlinked
                    // 402: доступа нет.
                    response.code == 402 -> WidgetFetch.NoAccess
                    !response.isSuccessful -> WidgetFetch.Failed
                    else -> {
                        val json = response.body?.string()
                        // Parsing here only validates the body. Ok carries the raw JSON string,
                        // not the parsed snapshot.
                        if (json == null || WidgetSnapshot.parse(json) == null) WidgetFetch.Failed
                        else WidgetFetch.Ok(json)
                    }
                }
            }
        }.getOrElse { WidgetFetch.Failed }
    }
}
