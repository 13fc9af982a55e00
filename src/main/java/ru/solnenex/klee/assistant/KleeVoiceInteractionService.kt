/*
 * Publishes the running voice interaction service through a static field. It is set in onReady and
 * cleared in onShutdown only if it still refers to this instance, so a newer instance is never
 * cleared by an older one.
 */
package ru.solnenex.klee.assistant

import android.service.voice.VoiceInteractionService

/**
 * Цифровой ассистент устройства.
 */
class KleeVoiceInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        active = this
    }

    override fun onShutdown() {
        if (active === this) active = null
        super.onShutdown()
    }

    companion object {
        /** Живой инстанс только между onReady и onShutdown. */
        @Volatile var active: KleeVoiceInteractionService? = null
            private set
    }
}
