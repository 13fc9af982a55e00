package ru.solnenex.klee.live

import kotlin.collections.ArrayDeque

// Holds mic PCM until released, keeping only the latest MAX_CHUNKS chunks; after release
// chunks are passed straight through.
class PreReadyBuffer(private val send: (ByteArray, Int) -> Unit) {
    private val pending = ArrayDeque<ByteArray>()

    private var released = false

    fun accept(buffer: ByteArray, length: Int) {
        synchronized(this) {
            if (!released) {
                // At 100 ms capture chunks, 150 chunks keep the latest 15 seconds.
                if (pending.size >= MAX_CHUNKS) {
                    pending.removeFirst()
                }
                // Copied because the capture buffer is reused for each chunk.
                pending.addLast(buffer.copyOf(length))
                return
            }
        }
        // Sent outside the lock once released.
        send(buffer, length)
    }

    fun release() =
        synchronized(this) {
            released = true
            // Flushed under the lock, so a concurrent accept waits and cannot overtake the
            // backlog.
            pending.forEach { send(it, it.size) }
            pending.clear()
        }

    private companion object {
        const val MAX_CHUNKS = 150
    }
}
