package ru.solnenex.klee.live

import org.json.JSONObject

/** Разобранный фрейм от сервера (уже не JSON, а типизированное событие). */
sealed interface LiveEvent {
    /**
     * Only LISTENING, RECORDING, THINKING and SPEAKING arrive here, because parse maps no other
     * server strings.
     */
    data class State(val state: LiveState) : LiveEvent
    /** Текст реплики (поле "text" кадра `delta`). */
    data class Subtitle(val text: String) : LiveEvent
    /** Конец ответа. */
    data object ReplyEnd : LiveEvent
    /** Серверный VAD: пользователь заговорил поверх ответа. */
    data object BargeIn : LiveEvent
    /**
     * The message is never empty: parse substitutes a default when the server omits it.
     */
    data class Error(val message: String) : LiveEvent
    data object Ended : LiveEvent
    /**
     * Carries no payload; any extra fields in the frame are dropped.
     */
    data object Ready : LiveEvent

    /**
     * Сервер просит устройство выполнить вызов и вернуть результат.
     * id коррелирует ответ через `LiveProtocol.deviceResult`; args — JSON-объект аргументов.
     */
    data class DeviceCall(val id: String, val name: String, val args: JSONObject) : LiveEvent
    /** Сервер отменил ожидающий device_call с этим id. */
    data class DeviceCancel(val id: String) : LiveEvent
}
