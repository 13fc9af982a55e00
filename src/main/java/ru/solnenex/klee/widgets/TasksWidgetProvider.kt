/*
 * Thin widget provider whose rendering is delegated entirely to TasksWidgetViews.
 */
package ru.solnenex.klee.widgets

class TasksWidgetProvider : KleeWidgetProvider() {
    override val renderer: WidgetRenderer = TasksWidgetViews
}
