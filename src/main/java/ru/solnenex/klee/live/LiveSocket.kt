package ru.solnenex.klee.live

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import ru.solnenex.klee.core.Http

/**
 * Тонкая обёртка над OkHttp WebSocket для Live-канала: только транспорт.
 *
 * Разбор фреймов — [LiveProtocol]; этот класс лишь открывает соединение
 * с Bearer-токеном и перегоняет байты туда и обратно.
 */
class LiveSocket(
    private val url: String,
    private val token: String,
    private val listener: Listener,
) {

    /** Коллбэки сокета — на фоновом потоке WS. */
    interface Listener {
        fun onOpen()
        fun onEvent(event: LiveEvent)
        fun onAudio(bytes: ByteArray)
        /** Сокет закрылся; [failure] != null — причина отказа. */
        fun onClosed(failure: Failure?)
    }

    /**
     * Chosen from the HTTP code of the failed upgrade in failureOf.
     */
    enum class Failure { SESSION, SUBSCRIPTION, DISABLED, NETWORK }

    /**
     * Volatile because connect and close write it while send may read it from other threads.
     */
    @Volatile private var socket: WebSocket? = null

    fun connect() {
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").build()
        socket = Http.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that parse rejects never reach the listener.
                LiveProtocol.parse(text)?.let(listener::onEvent)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                listener.onAudio(bytes.toByteArray())

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal closure to finish the handshake.
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // An orderly close reports null whatever code the server sent.
                listener.onClosed(null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // On failure the listener still gets onClosed, but with a reason.
                listener.onClosed(failureOf(response))
            }
        })
    }

    /** JSON-фрейм в сокет; после закрытия молча игнорируем. */
    fun send(text: String) {
        socket?.send(text)
    }

    /** Микрофонный буфер как бинарный фрейм [0, len). */
    fun sendAudio(buffer: ByteArray, len: Int) {
        // Only the first len bytes are sent; len must not exceed the buffer size.
        socket?.send(buffer.toByteString(0, len))
    }

    fun close() {
        socket?.close(NORMAL_CLOSURE, null)
        // After this, send and sendAudio do nothing until connect runs again.
        socket = null
    }

    /** Причина отказа по HTTP-коду ответа на WS-апгрейд; без кода — сеть. */
    private fun failureOf(response: Response?): Failure = when (response?.code) {
        // Any other code, or no response at all, counts as NETWORK.
        401 -> Failure.SESSION
        402 -> Failure.SUBSCRIPTION
        403 -> Failure.DISABLED
        else -> Failure.NETWORK
    }

    private companion object {
        /**
         * 1000 is the WebSocket normal closure status.
         */
        const val NORMAL_CLOSURE = 1000
    }
}
