package ru.solnenex.klee.todos

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Транспорт будильников: ничего не решает, только отражает план ([TodoDeadlines.plan])
 * в реальное состояние планировщика Android.
 *
 * В планировщике должны остаться ровно те напоминания, что в [plan]. Ключи поставленных
 * напоминаний хранятся в [SharedPreferences], иначе нельзя узнать, что именно отменить.
 */
object TodoAlarms {

    private const val PREFS = "klee_todo_alarms"
    private const val KEY_PLANNED = "planned"

    /** Поля, которые [TodoReminderReceiver] читает обратно — рядом, чтобы не разъехаться. */
    const val EXTRA_ID = "todo_id"
    const val EXTRA_TITLE = "todo_title"
    const val EXTRA_DEADLINE = "todo_deadline"
    const val EXTRA_STAGE = "todo_stage"
    const val EXTRA_IMPORTANT = "todo_important"

    /**
     * Сверяет запланированное с [plan]: отменяет всё, чего там уже нет, и ставит (или
     * переставляет) всё, что в плане есть.
     */
    fun apply(context: Context, plan: List<PlannedReminder>) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val planned = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val targetByKey = plan.associateBy { it.key }
        val currentKeys = planned.getStringSet(KEY_PLANNED, emptySet()).orEmpty()

        // Only keys that dropped out of the plan are cancelled. Keys still in the plan are not
        // cancelled first, because the loop below replaces the alarm under the same PendingIntent.
        for (key in currentKeys - targetByKey.keys) {
            cancel(context, alarms!!, key)
        }
        for (reminder in plan) {
            set(context, alarms!!, reminder)
        }

        // The stored set becomes exactly the plan's keys, so the next call cancels whatever this
        // plan left out. Reminders with duplicate keys collapse into one entry.
        planned.edit().putStringSet(KEY_PLANNED, targetByKey.keys).apply()
    }

    /**
     * Ставит один будильник: точный, если [AlarmManager.canScheduleExactAlarms] разрешает,
     * иначе неточный, который ОС может сдвинуть.
     */
    private fun set(context: Context, alarms: AlarmManager, reminder: PlannedReminder) {
        val intent = baseIntent(context, reminder.key)
            .putExtra(EXTRA_ID, reminder.todo.id)
            .putExtra(EXTRA_TITLE, reminder.todo.title)
            .putExtra(EXTRA_DEADLINE, reminder.todo.deadlineAt)
            .putExtra(EXTRA_STAGE, reminder.stage.name)
            .putExtra(EXTRA_IMPORTANT, reminder.todo.important)
        // Request code 0 is shared by all reminders, so the data Uri from baseIntent is what keeps
        // them apart. FLAG_UPDATE_CURRENT swaps the extras of an existing match, so a rescheduled
        // reminder carries its new title and deadline.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAt, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAt, pending)
        }
    }

    private fun cancel(context: Context, alarms: AlarmManager, key: String) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then there is
        // nothing to cancel.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            baseIntent(context, key),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        alarms.cancel(pending)
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for this key
        // return null.
        pending.cancel()
    }

    /**
     * Ключ в `Uri` данных отличает [PendingIntent] разных напоминаний друг от друга:
     * extras при сравнении интентов не учитываются.
     */
    private fun baseIntent(context: Context, key: String): Intent =
        Intent(context, TodoReminderReceiver::class.java)
            .setData(Uri.Builder().scheme("klee-todo").authority("reminder").appendPath(key).build())
}
