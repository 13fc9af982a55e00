package ru.solnenex.klee.todos

/** Одно запланированное напоминание: задача + какой из трёх моментов. */
data class PlannedReminder(val todo: TodoDeadline, val stage: ReminderStage) {
    /** Когда сработать в абсолютном времени. */
    val triggerAt: Long get() = todo.deadlineAt - stage.offsetMs

    /** Стабильный ключ — для AlarmManager (PendingIntent) и для хранения на диске. */
    val key: String get() = "${todo.id}|${stage.name}"
}
