/*
 * Bundles the app Context with a supplier of on-screen text, and launches activities on a tool's
 * behalf, turning the outcome into a ToolResult. The screen-text lambda runs afresh on every
 * screenText call, so each tool sees the text as it is at that moment.
 */
package ru.solnenex.klee.tools

import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Что инструменту может понадобиться от мира: контекст приложения, текст с экрана
 * и возможность что-то открыть.
 */
class ToolContext(
    val context: Context,
    private val screenText: () -> String?,
) {
    /** Текст с экрана в момент вызова; null или пустая строка означает "экран недоступен или пуст". */
    fun screenText(): String? = screenText.invoke()

    /** Открытие через `startActivity` с пометкой, если телефон заблокирован. */
    fun launch(intent: Intent, done: String): ToolResult {
        // NEW_TASK is needed because the Context may not be an Activity, and starting an activity
        // from a non-Activity context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            // Lock state is checked only after a successful start, so the unlock note is added to
            // done only on success.
            ToolResult.ok(if (isLocked()) "$done Телефон заблокирован — появится после разблокировки." else done)
        } catch (e: ActivityNotFoundException) {
            // Only these two exceptions become failure texts; any other exception propagates to
            // the caller.
            ToolResult.fail("на телефоне нет подходящего приложения")
        } catch (e: SecurityException) {
            ToolResult.fail("система не разрешила это действие")
        }
    }

    /**
     * If KeyguardManager is missing, the null-aware call yields null, and that counts as unlocked.
     */
    private fun isLocked(): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
}
