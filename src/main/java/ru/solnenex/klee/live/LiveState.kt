/*
 * Live session states; server "state" frames only yield LISTENING, RECORDING, THINKING or
 * SPEAKING.
 */
package ru.solnenex.klee.live

/** Состояния Live-сессии. */
enum class LiveState {
    CONNECTING,
    LISTENING,
    RECORDING,
    THINKING,
    SPEAKING,
    ENDED,
}
