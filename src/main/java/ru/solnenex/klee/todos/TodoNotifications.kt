package ru.solnenex.klee.todos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import androidx.annotation.StringRes
import ru.solnenex.klee.R
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.onboarding.SetupChecks

object TodoNotifications {
    private const val CHANNEL = "todo_deadlines"

    /** Тег уведомлений задач. */
    const val TAG = "todo"

    /**
     * Creating a channel whose id already exists does not add a second one; the system keeps a
     * single channel and can update its name and description.
     */
    fun createChannel(context: Context) {
        NotificationChannel(
            CHANNEL,
            context.getString(R.string.todo_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.todo_channel_description)
        }.also { context.getSystemService(NotificationManager::class.java).createNotificationChannel(it) }
    }

    /** Показывает напоминание о дедлайне; id привязан к задаче, повтор заменяет прежнее. */
    fun show(context: Context, todo: TodoDeadline, stage: ReminderStage) {
        // Without notification permission, nothing is built or posted.
        if (!SetupChecks.notificationsGranted(context)) return
        val deadline = DateUtils.formatDateTime(
            context,
            todo.deadlineAt,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )
        val title = context.getString(titleFor(stage))
        val body = context.getString(
            if (stage == ReminderStage.DUE) R.string.todo_due_text else R.string.todo_soon_text,
            todo.title,
            deadline,
        )

        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_klee)
            .setContentTitle(
                if (todo.important) context.getString(R.string.todo_important, title) else title,
            )
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setWhen(todo.deadlineAt)
            .setShowWhen(true)
            .setContentIntent(openTodos(context, todo.id))
            .addAction(doneAction(context, todo.id))
            .addExtras(Bundle().apply { putString("todo_id", todo.id) })
            .setAutoCancel(true)
            .build()

        context.getSystemService(NotificationManager::class.java)
            .notify(TAG, idFor(todo.id), notification)
    }

    fun cancel(context: Context, todoId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(TAG, idFor(todoId))
    }

    @StringRes
    private fun titleFor(stage: ReminderStage): Int = when (stage) {
        ReminderStage.DAY -> R.string.todo_day_title
        ReminderStage.HOUR -> R.string.todo_hour_title
        ReminderStage.DUE -> R.string.todo_due_title
    }

    private fun idFor(todoId: String): Int = todoId.hashCode()

    private fun openTodos(context: Context, todoId: String): PendingIntent {
        val intent = MainActivity.openPath(context, TODOS_PATH)
        return PendingIntent.getActivity(
            context,
            idFor(todoId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun doneAction(context: Context, todoId: String): Notification.Action {
        val intent = Intent(context, TodoDoneReceiver::class.java).putExtra("todo_id", todoId)
        val pending = PendingIntent.getBroadcast(
            context,
            idFor(todoId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            null,
            context.getString(R.string.todo_done_action),
            pending,
        ).build()
    }

    private const val TODOS_PATH = "/space/todos"
}
