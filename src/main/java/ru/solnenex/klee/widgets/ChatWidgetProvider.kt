/*
 * Thin widget provider whose rendering is delegated entirely to ChatWidgetViews.
 */
package ru.solnenex.klee.widgets

/** Виджет «Чат». */
class ChatWidgetProvider : KleeWidgetProvider() {
    override val renderer: WidgetRenderer = ChatWidgetViews
}
