package ru.solnenex.klee.widgets

/**
 * Outcome of one widget data fetch.
 */
sealed interface WidgetFetch {
    /** A fresh cache body to save and render. */
    data class Ok(val json: String) : WidgetFetch

    /** No access to the data; show the signed-out look. */
    data object NoAccess : WidgetFetch

    /** No linked account; show the "tap to connect" look. */
    data object Unlinked : WidgetFetch

    /** The fetch failed. */
    data object Failed : WidgetFetch
}
