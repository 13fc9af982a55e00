// Stand-in for the Klee server, used by the tests and by runs: the live WebSocket (a plain stand-in
// for the voice server) that sends what the caller gives it and keeps every frame the app sends.
package ru.solnenex.klee.stub

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class StubLive internal constructor() {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val frames = ArrayList<String>() // guarded by lock
    private val taken = HashSet<Int>()        // indices of frames already returned by awaitFrame
    private val audio = AtomicInteger()
    private val opened = AtomicInteger()
    @Volatile private var socket: WebSocket? = null

    /** Query string of the last upgrade request (`client=android&v=14&caps=...&mode=assistant`). */
    @Volatile var lastQuery: String? = null
        private set

    /** Every text frame the app sent, in order, over all connections. */
    val received: List<String> get() = locked { frames.toList() }

    /** Binary (audio) frames the app sent. */
    val audioFrames: Int get() = audio.get()

    /** Connections opened so far. */
    val connections: Int get() = opened.get()

    val isOpen: Boolean get() = socket != null

    /** Sends a text frame to the app; false when no socket is open. */
    fun send(text: String): Boolean = socket?.send(text) ?: false

    fun sendBytes(bytes: ByteArray): Boolean = socket?.send(bytes.toByteString()) ?: false

    fun awaitOpen(timeoutMs: Long): Boolean = waitFor(timeoutMs) { socket?.let { true } } ?: false

    /** Waits until no socket is open (the app hung up, or never connected). */
    fun awaitClosed(timeoutMs: Long): Boolean = waitFor(timeoutMs) { if (socket == null) true else null } ?: false

    /** The next frame of [type] not returned by an earlier call, waiting up to [timeoutMs]; null on timeout. */
    fun awaitFrame(type: String, timeoutMs: Long): JSONObject? = waitFor(timeoutMs) {
        frames.indices.firstOrNull { it !in taken && typeOf(frames[it]) == type }
            ?.let { taken += it; JSONObject(frames[it]) }
    }

    internal fun accept(query: String?): MockResponse {
        lastQuery = query
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"type":"ready"}""")
                webSocket.send("""{"type":"state","state":"listening"}""")
                opened.incrementAndGet()
                signal { socket = webSocket }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = signal { frames += text }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                audio.incrementAndGet()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        })
    }

    internal fun shutdown() {
        socket?.close(1001, null) // the server's shutdown then drops the connection
        signal { socket = null }
    }

    private fun gone(webSocket: WebSocket) = signal { if (socket === webSocket) socket = null }

    private fun typeOf(frame: String) = runCatching { JSONObject(frame).optString("type") }.getOrNull()

    private inline fun <T> locked(block: () -> T): T {
        lock.lock()
        try { return block() } finally { lock.unlock() }
    }

    private fun signal(block: () -> Unit) = locked { block(); changed.signalAll() }

    private fun <T : Any> waitFor(timeoutMs: Long, probe: () -> T?): T? = locked {
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var result = probe()
        while (result == null && left > 0) {
            left = changed.awaitNanos(left)
            result = probe()
        }
        result
    }
}
