/*
 * Thin widget provider whose rendering is delegated entirely to PhraseWidgetViews.
 */
package ru.solnenex.klee.widgets

class PhraseWidgetProvider : KleeWidgetProvider() {
    override val renderer: WidgetRenderer = PhraseWidgetViews
}
