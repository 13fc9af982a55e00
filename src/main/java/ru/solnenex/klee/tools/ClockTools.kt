/*
 * Turns JSON arguments into AlarmClock intents for an alarm or a countdown timer, checking ranges
 * first and returning a failure result without launching anything when a value is out of range.
 * Each tool builds its intent with skip-UI set, adds an optional label, and hands the intent to
 * ctx.launch together with the reply text. Both tools are exposed by name through all.
 */
package ru.solnenex.klee.tools

import android.content.Intent
import android.provider.AlarmClock
import java.util.Calendar

/**
 * Часы: будильник и таймер через <code>SET_ALARM</code>/<code>SET_TIMER</code>
 * без показа интерфейса часов.
 */
object ClockTools {
    /** Имена дней → номер в [AlarmClock.EXTRA_DAYS] (<code>Calendar</code>-константы). */
    private val weekdays: Map<String, Int> = mapOf(
        "mon" to Calendar.MONDAY,
        "tue" to Calendar.TUESDAY,
        "wed" to Calendar.WEDNESDAY,
        "thu" to Calendar.THURSDAY,
        "fri" to Calendar.FRIDAY,
        "sat" to Calendar.SATURDAY,
        "sun" to Calendar.SUNDAY,
    )

    /**
     * One day in seconds, 86400, so setTimer accepts 1..86400.
     */
    private const val MAX_TIMER_SECONDS = 24 * 3600

    /** Поставить будильник: <code>hour</code>0..23, <code>minute</code>0..59. */
    private val setAlarm = DeviceTool { args, ctx ->
        val hour = args.optInt("hour", -1)
        // optInt falls back to -1 for a missing key, so an absent hour or minute lands outside the
        // range and fails.
        val minute = args.optInt("minute", -1)
        if (hour !in 0..23 || minute !in 0..59) return@DeviceTool ToolResult.fail("некорректное время")

        val days = args.optJSONArray("days")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    // Unknown day names are dropped silently, e.g. ["mon","xyz"] yields
                    // [Calendar.MONDAY].
                    weekdays[arr.optString(i)]?.let { add(it) }
                }
            }
        } ?: emptyList()
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        args.optString("label").takeIf { it.isNotBlank() }?.let { intent.putExtra(AlarmClock.EXTRA_MESSAGE, it) }
        // An empty or all-unrecognised day list leaves the extra out entirely.
        if (days.isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
        // The reply pads to two digits, e.g. hour 7 and minute 5 give 07:05.
        ctx.launch(intent, "Будильник на %02d:%02d поставлен.".format(hour, minute))
    }

    /** Поставить таймер на <code>seconds</code> секунд (макс. сутки). */
    private val setTimer = DeviceTool { args, ctx ->
        val seconds = args.optInt("seconds", 0)
        if (seconds !in 1..MAX_TIMER_SECONDS) {
            return@DeviceTool ToolResult.fail("таймер можно поставить от секунды до суток")
        }

        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        args.optString("label").takeIf { it.isNotBlank() }?.let { intent.putExtra(AlarmClock.EXTRA_MESSAGE, it) }
        ctx.launch(intent, "Таймер запущен.")
    }

    val all: Map<String, DeviceTool> = mapOf(
        "set_alarm" to setAlarm,
        "set_timer" to setTimer,
    )
}
