package ru.solnenex.klee.todos

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.core.Http

/**
 * Запросы к нативным задачам приложения: `/api/space/todos`.
 */
class TodoApi(context: Context) {

    private val tokens = TokenStore(context.applicationContext)

    /**
     * Текущий список задач с дедлайном, разобранный [TodoDeadlines.parse].
     *
     * Три разных исхода:
     *  - `emptyList()` — нет сессии или доступа (`401`/`402`);
     *  - список — бэкенд ответил успешно;
     *  - `null` — не вышло связаться или бэкенд ответил другим кодом ошибки.
     */
    suspend fun fetchDeadlines(): List<TodoDeadline>? = withContext(Dispatchers.IO) {
        // Без сессии — пустой список, как при отказе в доступе.
        val token = tokens.get() ?: return@withContext emptyList()

        val request = Request.Builder()
            .url(AppConfig.api(TODOS))
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        // Network exceptions become null, the same as non-auth error codes. This keeps "couldn't
        // find out" apart from "nothing to plan" (an empty list).
        runCatching {
            Http.client.newCall(request).execute().use { response ->
                when (response.code) {
                    // Нет доступа (`401`/`402`) — планировать нечего.
                    401, 402 -> emptyList()
                    else -> if (response.isSuccessful)
                        // A missing body is parsed as an empty string, and parse turns that into
                        // an empty list.
                        TodoDeadlines.parse(response.body?.string() ?: "")
                    else null
                }
            }
        }.getOrNull()
    }

    /**
     * Отмечает задачу выполненной. Возвращает успех, а не бросает исключение: неудача
     * (нет сети, нет сессии) — обычный исход.
     */
    suspend fun complete(id: String): Boolean = withContext(Dispatchers.IO) {
        // With no session, this returns false without sending any request.
        val token = tokens.get() ?: return@withContext false
        val request = Request.Builder()
            .url(AppConfig.api("$TODOS/$id"))
            .header("Authorization", "Bearer $token")
            .patch("{\"completed\":true}".toRequestBody(JSON))
            .build()

        runCatching {
            // `use` closes the response. Any exception, including a network failure, counts as
            // false.
            Http.client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    private companion object {
        const val TODOS = "/api/space/todos"
        val JSON = "application/json".toMediaType()
    }
}
