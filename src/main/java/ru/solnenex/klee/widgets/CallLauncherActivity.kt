package ru.solnenex.klee.widgets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import ru.solnenex.klee.R
import ru.solnenex.klee.assistant.KleeVoiceInteractionService
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.onboarding.SetupChecks

/**
 * Нажали на свечу — просим голосового ассистента открыть свою сессию.
 * Сама активити лишь промежуточный слой и ничего не рисует.
 *
 * Если ассистент ещё не привязался, ретраим около полутора секунд, и если он
 * так и не появился — отправляем в онбординг.
 */
class CallLauncherActivity : Activity() {

    /**
     * Main-thread handler, so retries run on the UI thread and onDestroy can cancel them all at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var attempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!SetupChecks.isDefaultAssistant(this)) {
            askForAssistant()
            return
        }
        tryShow()
    }

    override fun onDestroy() {
        // Drops any pending retry so tryShow never runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun tryShow() {
        val service = KleeVoiceInteractionService.active
        if (service != null) {
            service.showSession(Bundle(), 0)
            finish()
            return
        }
        // Post-increment with BIND_ATTEMPTS = 10 gives ten retries 150 ms apart, about 1.5 s in
        // all, before falling back to onboarding.
        if (attempts++ < BIND_ATTEMPTS) {
            handler.postDelayed(::tryShow, BIND_STEP_MS)
        } else {
            askForAssistant()
        }
    }

    private fun askForAssistant() {
        Toast.makeText(this, R.string.call_need_assistant, Toast.LENGTH_LONG).show()
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }

    private companion object {
        const val BIND_ATTEMPTS = 10
        const val BIND_STEP_MS = 150L
    }
}
