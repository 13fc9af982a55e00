package ru.solnenex.klee.todos

import android.app.NotificationManager
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.solnenex.klee.widgets.WidgetSync

/**
 * Сверяет расписание напоминаний с сервером и убирает уведомления по исчезнувшим задачам.
 *
 * Запускается раз в час и по требованию, только при доступной сети.
 */
class TodoSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        WidgetSync.refresh(applicationContext)

        // A null result means the fetch failed; retry leaves alarms and notifications unchanged
        // until a later attempt.
        val deadlines = TodoApi(applicationContext).fetchDeadlines()
            ?: return Result.retry()
        TodoAlarms.apply(applicationContext, TodoDeadlines.plan(deadlines, System.currentTimeMillis()))
        dropStaleNotifications(deadlines)
        return Result.success()
    }

    /**
     * Убирает уведомления задач, которых больше нет в списке с сервера.
     */
    private fun dropStaleNotifications(deadlines: List<TodoDeadline>) {
        val live = deadlines.mapTo(HashSet()) { it.id }
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        for (active in manager.activeNotifications) {
            if (active.tag != TodoNotifications.TAG) continue
            val todoId = active.notification.extras.getString("todo_id")
            if (todoId !in live) manager.cancel(active.tag, active.id)
        }
    }

    companion object {
        private const val PERIODIC = "klee-todo-sync"
        private const val ONCE = "klee-todo-sync-now"

        /**
         * A single shared constraint makes both the periodic and the one-off runs wait for a
         * connected network.
         */
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Ежечасная сверка при доступной сети. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<TodoSyncWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(online)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                // KEEP: уже запланированная работа не заменяется.
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Немедленная разовая сверка; прежняя незавершённая заменяется. */
        fun syncNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<TodoSyncWorker>()
                .setConstraints(online)
                .build()
            // REPLACE drops a one-off run that is still pending, so several Done taps in a row
            // leave only one queued sync.
            WorkManager.getInstance(context).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, request)
        }

        private const val INTERVAL_HOURS = 1L
    }
}
