package ru.solnenex.klee.todos

/** Задача с дедлайном: достаточно, чтобы её показать и по ней напомнить. */
data class TodoDeadline(
    val id: String,
    val title: String,
    /** Момент дедлайна, epoch millis. */
    val deadlineAt: Long,
    val important: Boolean,
)
