/*
 * Tells the updater whether a voice call is live; LiveCall sets it for the length of a call, and
 * UpdateRunner defers any download or install while it is set.
 */
package ru.solnenex.klee.update

object UpdateGate {
    @Volatile private var active = false

    val voiceActive: Boolean get() = active

    fun setVoiceActive(active: Boolean) {
        this.active = active
    }
}
