/*
 * Exposes two device tools in a map keyed by tool name. The first builds a five-line status report
 * from the battery, the active network, the media volume, the local clock and build info. The
 * second returns whatever text the ToolContext screen supplier yields at that moment. Both read
 * everything at call time, keep no state between calls and report through ToolResult.ok or
 * ToolResult.fail. The private network helper and TIME_FORMAT are used only by the status report.
 */
package ru.solnenex.klee.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import org.json.JSONObject
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Справки о состоянии телефона: заряд, сеть, громкость, время, модель и текст с экрана. */
object StateTools {

    /**
     * Each value implements run, and neither implementation reads its arguments.
     */
    val all: Map<String, DeviceTool> = mapOf(
        "device_state" to object : DeviceTool {
            override suspend fun run(arguments: JSONObject, context: ToolContext): ToolResult {
                val app = context.context
                val battery = app.getSystemService(BatteryManager::class.java)
                // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage, so 87
                // prints as "87%", with the charging suffix placed right after it.
                val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val charging = if (battery.isCharging) ", заряжается" else ""
                val lines = listOf(
                    "Батарея: $level%$charging",
                    "Сеть: ${network(app)}",
                    "Громкость мультимедиа: ${MediaTools.mediaVolumePercent(app)}%",
                    "Время на телефоне: ${ZonedDateTime.now().format(TIME_FORMAT)}",
                    "Телефон: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
                )
                // Joining with newlines means the result always holds exactly five lines.
                return ToolResult.ok(lines.joinToString("\n"))
            }
        },
        "read_screen" to object : DeviceTool {
            override suspend fun run(arguments: JSONObject, context: ToolContext): ToolResult {
                val text = context.screenText()
                // Null, empty and whitespace-only text all count as unavailable and give a
                // failure, never an empty success.
                return if (!text.isNullOrBlank()) ToolResult.ok(text)
                else ToolResult.fail("текст с экрана недоступен: приложение его не отдало или экран пуст")
            }
        },
    )

    private fun network(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // When there is no active network, or it has no capabilities, the helper returns the
        // no-connection text early.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "нет подключения"
        // Branch order sets priority: a network that reports both Wi-Fi and cellular transports is
        // described as Wi-Fi, and any other transport falls through to the generic connected text.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "мобильная сеть"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "подключено"
        }
    }

    /**
     * VV appends the zone ID in parentheses after the minutes, for example "(Europe/Moscow)".
     */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm (VV)")
}
