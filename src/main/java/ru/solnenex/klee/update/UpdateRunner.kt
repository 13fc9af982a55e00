/*
 * Performs the check and reports an UpdateOutcome without acting on it further. Each deferred exit
 * keeps the decision, so a caller can show it or retry later. Only errors and no-update cases drop
 * it.
 */
package ru.solnenex.klee.update

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs ONE update check: fetch manifest -> decide -> download -> install.
 * Serialized by [mutex] so two checks never run at the same time.
 */
object UpdateRunner {

    private const val TAG = "KleeUpdate"
    private val mutex = Mutex()

    /** Returns the outcome of the check; the caller decides what to do with it. */
    suspend fun run(context: Context): UpdateOutcome = mutex.withLock {
        // The checker and installer get the application context, not whatever context the caller
        // passed in.
        val app = context.applicationContext
        val checker = UpdateChecker(app)
        try {
            val manifest = checker.fetchManifest() ?: return UpdateOutcome(UpdateStatus.UP_TO_DATE)
            val decision = manifest.decide(14)
            if (decision == UpdateDecision.NONE) return UpdateOutcome(UpdateStatus.UP_TO_DATE)

            // Can't install without the install-unknown-apps grant.
            if (!app.packageManager.canRequestPackageInstalls()) {
                return UpdateOutcome(UpdateStatus.DEFERRED, decision)
            }

            // The voice session is checked before the download and again before the install.
            if (UpdateGate.voiceActive) {
                return UpdateOutcome(UpdateStatus.DEFERRED, decision)
            }
            val apk = checker.download(manifest)
            if (UpdateGate.voiceActive) {
                return UpdateOutcome(UpdateStatus.DEFERRED, decision)
            }
            ApkInstaller.install(app, apk, manifest)
            UpdateOutcome(UpdateStatus.INSTALLING, decision)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Update failed", e)
            // A failure carries no decision even when one was reached before the error.
            UpdateOutcome(UpdateStatus.FAILED)
        }
    }
}
