package ru.solnenex.klee.todos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Доставляет напоминание о дедлайне.
 *
 * Перед показом задача сверяется со свежими данными сервера: если её там нет или дедлайн
 * изменился, напоминание не показывается. Если свежих данных получить не удалось, напоминание
 * показывается по данным из интента.
 */
class TodoReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id or title, or an absent or unknown stage, drops the alarm silently.
        val todoId = intent.getStringExtra(TodoAlarms.EXTRA_ID) ?: return
        val title = intent.getStringExtra(TodoAlarms.EXTRA_TITLE) ?: return
        val deadlineAt = intent.getLongExtra(TodoAlarms.EXTRA_DEADLINE, 0L)
        val stage = runCatching {
            ReminderStage.valueOf(intent.getStringExtra(TodoAlarms.EXTRA_STAGE).orEmpty())
        }.getOrNull() ?: return
        val fallback = TodoDeadline(
            id = todoId,
            title = title,
            deadlineAt = deadlineAt,
            important = intent.getBooleanExtra(TodoAlarms.EXTRA_IMPORTANT, false),
        )

        async(context) {
            // Null means the fetch timed out or failed; the cap keeps the check inside the time a
            // goAsync broadcast is allowed.
            val fresh = withTimeoutOrNull(VERIFY_TIMEOUT_MS) {
                TodoApi(context).fetchDeadlines()
            }
            // Found with the same deadline: show the server's copy. A fresh list without it, or
            // with a moved deadline: show nothing. No list at all: use the intent data.
            val current = fresh?.firstOrNull { it.id == todoId && it.deadlineAt == deadlineAt }
                ?: fallback.takeIf { fresh == null }
            if (current != null) TodoNotifications.show(context, current, stage)
        }
    }

    private companion object {
        const val VERIFY_TIMEOUT_MS = 6_000L
    }
}
