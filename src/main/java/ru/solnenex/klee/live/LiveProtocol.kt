package ru.solnenex.klee.live

import org.json.JSONObject

/**
 * Контракт WS-протокола Live-сессии.
 *
 * Текстовые кадры — JSON-объекты с полем `type`, бинарные — аудио. Новый type сервера
 * ловится молчаливым игнором в [parse], а не падением.
 */
object LiveProtocol {

    /**
     * Разобрать кадр от сервера. null — не распарсилось, неполный кадр или
     * чужой/неизвестный type (игнорируем молча, см. объект выше).
     */
    fun parse(raw: String): LiveEvent? {
        // Malformed JSON yields null instead of throwing, so one bad frame cannot break the socket
        // callback.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A missing type reads as an empty string, falls to else and yields null.
        return when (msg.optString("type")) {
            "ready" -> LiveEvent.Ready
            "state" -> parseState(msg.optString("state"))?.let { LiveEvent.State(it) }
            "delta" -> LiveEvent.Subtitle(msg.optString("text"))
            "reply_end" -> LiveEvent.ReplyEnd
            "ended" -> LiveEvent.Ended
            "error" -> LiveEvent.Error(msg.optString("message").ifEmpty { "Ошибка" })
            "vad" -> if (msg.optString("event") == "barge_in") LiveEvent.BargeIn else null
            "device_call" -> parseDeviceCall(msg)
            "device_cancel" -> msg.optString("id").takeIf { it.isNotEmpty() }
                ?.let { LiveEvent.DeviceCancel(it) }
            else -> null
        }
    }

    /** Состояние сессии по присланной строке; null — неизвестное состояние (см. [parse]). */
    private fun parseState(state: String): LiveState? = when (state) {
        "listening" -> LiveState.LISTENING
        "recording" -> LiveState.RECORDING
        "thinking" -> LiveState.THINKING
        "speaking" -> LiveState.SPEAKING
        else -> null
    }

    /** device_call без id или name бесполезен — нечему коррелировать результат. */
    private fun parseDeviceCall(msg: JSONObject): LiveEvent? {
        val id = msg.optString("id")
        val name = msg.optString("name")
        if (id.isEmpty() || name.isEmpty()) return null
        // Missing or non-object args become an empty object, so handlers never get null.
        return LiveEvent.DeviceCall(id, name, msg.optJSONObject("args") ?: JSONObject())
    }

    fun ping(): String = """{"type":"ping"}"""

    fun stop(): String = """{"type":"stop"}"""

    /**
     * Ответ на device_call: { type, id, ok, result } — id из запроса сервера (корреляция),
     * ok — успех вызова, result — строка с результатом.
     */
    fun deviceResult(id: String, ok: Boolean, result: String): String = JSONObject()
        .put("type", "device_result")
        .put("id", id)
        .put("ok", ok)
        .put("result", result)
        .toString()

    /**
     * Параметр v — код сборки клиента, caps — возможности клиента через запятую;
     * [assistant] добавляет mode=assistant.
     */
    fun connectUrl(
        baseWsUrl: String,
        versionCode: Int,
        caps: Collection<String>,
        assistant: Boolean = false,
    ): String {
        // В адресе уже может быть query — не порть адрес.
        val sep = if ('?' in baseWsUrl) '&' else '?'
        // Mode always follows caps, so its separator is always '&'.
        val mode = if (assistant) "&mode=assistant" else ""
        return "$baseWsUrl${sep}client=android&v=$versionCode&caps=${caps.joinToString(",")}$mode"
    }
}
