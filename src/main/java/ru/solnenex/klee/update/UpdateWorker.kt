/*
 * Schedules the update check as unique periodic work and maps each run's status onto a WorkManager
 * result.
 */
package ru.solnenex.klee.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic background update check. Thin wrapper over [UpdateRunner]; returns RETRY to the
 * scheduler when the check failed and SUCCESS otherwise. Runs only on a connected network.
 */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        when (UpdateRunner.run(applicationContext).status) {
            // Retry lets WorkManager back off and run again before the next period; DEFERRED
            // counts as success and waits for the next period.
            UpdateStatus.FAILED -> Result.retry()
            else -> Result.success()
        }

    companion object {
        private const val NAME = "klee-update"
        /**
         * A six-hour period with no flex, so a run can happen anywhere inside each window.
         */
        private const val INTERVAL_HOURS = 6L

        fun schedule(context: Context) {
            val work = PeriodicWorkRequestBuilder<UpdateWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule and its timing untouched, so calling schedule
            // repeatedly, such as on every start, does not reset the period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, work)
        }
    }
}
