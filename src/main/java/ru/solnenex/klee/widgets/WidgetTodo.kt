package ru.solnenex.klee.widgets

/**
 * parse never yields an empty id or a blank title.
 */
data class WidgetTodo(
    val id: String,
    val title: String,
    val listTitle: String,
    val color: String,
    val whenLabel: String?,
    val overdue: Boolean,
    val important: Boolean,
    val done: Boolean,
)
