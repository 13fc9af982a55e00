/*
 * Four alarm tools are exposed through the all map. dismiss_alarm, snooze_alarm and show_alarms
 * build AlarmClock intents and pass them to ToolContext.launch with a fixed success message.
 * next_alarm launches nothing and only reads AlarmManager. dismiss_alarm checks its JSON arguments
 * and returns ToolResult.fail before any launch when they are unusable, and describeNext turns the
 * next scheduled trigger time into a Russian sentence for any Context.
 */
package ru.solnenex.klee.tools

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Будильники: отключить, отложить звонящий, узнать ближайший и открыть их список.
 * Сам будильник здесь не заводится.
 */
object AlarmTools {

    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Full weekday, day and Russian month name, followed by the literal "в " so the HH:mm time can
     * be appended directly; it is used only for dates beyond tomorrow.
     */
    private val DAY = DateTimeFormatter.ofPattern("EEEE, d MMMM 'в' ", Locale.forLanguageTag("ru"))

    private val dismissAlarm = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext): ToolResult {
            val dismiss = Intent(AlarmClock.ACTION_DISMISS_ALARM)
            // optString yields an empty string for a missing which, so that case reaches the else
            // branch and is reported as an unclear choice.
            return when (val how = params.optString("which")) {
                "next" -> {
                    dismiss.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_NEXT)
                    context.launch(dismiss, "Будильник отключён.")
                }

                "all" -> {
                    dismiss.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_ALL)
                    context.launch(dismiss, "Будильник отключён.")
                }

                "time" -> {
                    val h = params.optInt("hour", -1)
                    val m = params.optInt("minute", -1)
                    // optInt falls back to -1 when hour or minute is absent, so a missing value
                    // fails here; a valid 24-hour time is then converted, e.g. 0 becomes 12 AM, 12
                    // becomes 12 PM and 15 becomes 3 PM.
                    if (h !in 0..23 || m !in 0..59) return ToolResult.fail("некорректное время")
                    // Часы ждут 12-часовой формат: час 1..12 и отдельный признак PM.
                    dismiss
                        .putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME)
                        .putExtra(AlarmClock.EXTRA_HOUR, if (h % 12 == 0) 12 else h % 12)
                        .putExtra(AlarmClock.EXTRA_MINUTES, m)
                        .putExtra(AlarmClock.EXTRA_IS_PM, h >= 12)
                    context.launch(dismiss, "Будильник отключён.")
                }

                "label" -> {
                    val label = params.optString("label").trim()
                    // The label is trimmed first, so a label made only of spaces also fails
                    // instead of searching with empty text.
                    if (label.isEmpty()) return ToolResult.fail("не указана подпись будильника")
                    dismiss
                        .putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, label)
                    context.launch(dismiss, "Будильник отключён.")
                }

                else -> ToolResult.fail("непонятно, какой будильник отключать: «$how»")
            }
        }
    }

    private val snoozeAlarm = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext): ToolResult {
            val minutes = params.optInt("minutes", 0)
            return context.launch(
                Intent(AlarmClock.ACTION_SNOOZE_ALARM).apply {
                    // Zero, negative or missing minutes leave the duration extra out, so the clock
                    // app picks the snooze length.
                    if (minutes > 0) putExtra(AlarmClock.EXTRA_ALARM_SNOOZE_DURATION, minutes)
                },
                "Попросила часы отложить звонящий будильник.",
            )
        }
    }

    private val nextAlarm = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext) =
            ToolResult.ok(describeNext(context.context))
    }

    private val showAlarms = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext) = context.launch(
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
            "Открыла список будильников.",
        )
    }

    val all: Map<String, DeviceTool> = mapOf(
        "dismiss_alarm" to dismissAlarm,
        "snooze_alarm" to snoozeAlarm,
        "next_alarm" to nextAlarm,
        "show_alarms" to showAlarms,
    )

    /** Когда сработает ближайший будильник — в читаемом виде. */
    fun describeNext(context: Context): String {
        val am = context.getSystemService(AlarmManager::class.java)
        // This is null when the service is unavailable or no alarm clock is scheduled, and both
        // cases give the same no-alarms message.
        val next = am?.nextAlarmClock
            ?: return "Сейчас на телефоне нет включённых будильников."
        val at = Instant.ofEpochMilli(next.triggerTime).atZone(ZoneId.systemDefault())
        // The trigger date and today both use the system default zone, so the today and tomorrow
        // checks compare the same calendar.
        val today = LocalDate.now()
        val day = when (at.toLocalDate()) {
            today -> "сегодня в "
            today.plusDays(1) -> "завтра в "
            else -> at.format(DAY)
        }
        // Example: an alarm at 07:30 the next day gives "Ближайший будильник: завтра в 07:30."
        return "Ближайший будильник: $day${at.format(TIME)}."
    }
}
