/*
 * Three tools open things through ToolContext.launch: an installed app matched by name, an http or
 * https link, or a maps search. Each reads one string from the JSON params and returns
 * ToolResult.fail before launching when that value cannot be used.
 */
package ru.solnenex.klee.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/**
 * Приложения: открыть установленное приложение по названию, ссылку или карты с местом.
 */
object AppTools {

    private val openApp = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext): ToolResult {
            val asked = params.optString("name")
            // find returns null when the query normalizes to nothing or no launcher label scores
            // above zero.
            val app = AppMatcher.find(asked, launchableApps(context.context))
                ?: return ToolResult.fail("приложение «$asked» не найдено")
            // A matched package can still lack a launch intent, so this is checked separately.
            val launch = context.context.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: return ToolResult.fail("приложение «${app.label}» нельзя открыть")
            return context.launch(launch, "Открыла «${app.label}».")
        }
    }

    private val openUrl = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext): ToolResult {
            val url = Uri.parse(params.optString("url").trim())
            // The comparison is exact, so a bare domain without a scheme or an upper-case HTTPS
            // fails here.
            if (url.scheme != "https" && url.scheme != "http") {
                return ToolResult.fail("нужна ссылка, начинающаяся с https://")
            }
            return context.launch(Intent(Intent.ACTION_VIEW, url), "Открыла ссылку.")
        }
    }

    private val navigateTo = object : DeviceTool {
        override suspend fun run(params: JSONObject, context: ToolContext): ToolResult {
            val destination = params.optString("query").trim()
            if (destination.isEmpty()) return ToolResult.fail("не указано место")
            // The text is encoded so spaces and punctuation survive, e.g. "Red Square" becomes
            // q=Red%20Square.
            val uri = Uri.parse("geo:0,0?q=" + Uri.encode(destination))
            return context.launch(Intent(Intent.ACTION_VIEW, uri), "Открыла карты: $destination.")
        }
    }

    val all: Map<String, DeviceTool> = mapOf(
        "open_app" to openApp,
        "open_url" to openUrl,
        "navigate_to" to navigateTo,
    )

    /** Всё, что живёт в лаунчере — то, что пользователь видел бы сам. */
    internal fun launchableApps(context: Context): List<AppMatcher.App> {
        val pm = context.packageManager
        val launcherQuery = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Only MAIN activities in the LAUNCHER category are returned, each paired with its display
        // label and package.
        return pm.queryIntentActivities(launcherQuery, 0).map { info ->
            AppMatcher.App(info.loadLabel(pm).toString(), info.activityInfo.packageName)
        }
    }
}
