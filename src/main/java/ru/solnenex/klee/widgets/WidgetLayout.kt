package ru.solnenex.klee.widgets

import java.time.LocalDate
import kotlin.math.abs

/**
 * Pure, platform-free decisions shared by the widget views — unit-testable
 * without Android.
 */
object WidgetLayout {

    /** dp a sheet row occupies. */
    const val ROW_DP = 30f

    /** dp the sheet itself spends NOT on rows (header, dividers, padding). */
    private const val SHEET_CHROME_DP = 90f

    /** Hard safety cap on the number of rows. */
    const val MAX_ROWS = 10

    /**
     * The tasks sheet's visible row count: what fits in [heightDp], clamped
     * to 1..[MAX_ROWS].
     */
    fun tasksRows(heightDp: Float): Int =
        ((heightDp - SHEET_CHROME_DP) / ROW_DP).toInt().coerceIn(1, MAX_ROWS)

    /**
     * Stable-per-day index into a pool of [count] items. [salt] separates
     * independent picks so they don't move as a pair.
     */
    fun dailyPick(day: String, count: Int, salt: Int = 0): Int =
        if (count <= 0) 0 else abs((day.hashCode() * 31 + salt) % count)

    /**
     * A rotating card last filled on [day] is stale once the calendar day
     * moves past it.
     */
    fun isStale(day: String, today: LocalDate = LocalDate.now()): Boolean =
        day != today.toString()

    /**
     * The tasks widget is drawn as a sticker instead of a sheet when its
     * width is below this.
     */
    const val TASKS_STICKER_MAX_WIDTH_DP = 220f

    /**
     * The comparison is strict, so a width of exactly 220dp still draws the sheet. For sheet
     * heights, tasksRows(300f) gives (300 - 90) / 30 = 7 rows.
     */
    fun tasksAsSticker(widthDp: Float): Boolean =
        widthDp < TASKS_STICKER_MAX_WIDTH_DP

    /** Height cap for a phrase in the wide treatment. */
    const val PHRASE_WIDE_MAX_HEIGHT_DP = 120f

    /** Height cap for a chat line. */
    const val CHAT_LINE_MAX_HEIGHT_DP = 96f
}
