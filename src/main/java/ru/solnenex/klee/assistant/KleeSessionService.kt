/*
 * Gives the system a new KleeSession for each session request, using this service as the session's
 * context.
 */
package ru.solnenex.klee.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class KleeSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = KleeSession(this)
}
