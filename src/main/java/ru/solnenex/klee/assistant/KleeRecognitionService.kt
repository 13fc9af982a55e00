/*
 * Registers a speech recognizer that answers every start request with ERROR_SERVER and ignores
 * stop and cancel; runCatching swallows any failure delivering that error.
 */
package ru.solnenex.klee.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Сервис распознавания, который на любой старт отвечает ошибкой.
 */
class KleeRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        runCatching { listener?.error(SpeechRecognizer.ERROR_SERVER) }
    }

    override fun onStopListening(listener: Callback?) {}

    override fun onCancel(listener: Callback?) {}
}
