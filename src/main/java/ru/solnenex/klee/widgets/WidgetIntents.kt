package ru.solnenex.klee.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.solnenex.klee.chat.MainActivity

/**
 * The one place widget PendingIntents are built.
 *
 * requestCodes are distinct per slot so Android treats them as separate intents.
 */
object WidgetIntents {

    /**
     * IMMUTABLE keeps the host from filling in or changing the intent. UPDATE_CURRENT makes a
     * matching existing PendingIntent take the newest extras.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private const val RC_SPACE = 1
    private const val RC_CHAT = 2
    private const val RC_INPUT = 3
    private const val RC_VOICE = 4
    private const val RC_ADD_TASK = 5
    private const val RC_CALL = 6
    /**
     * Task codes sit above the fixed slot codes 1..6. A hash masked to 16 bits gives
     * 0x10000..0x1FFFF, so a task code never equals a slot code.
     */
    private const val RC_TODO_BASE = 0x10000

    // ---- activity launches ----

    /** Opens /space on today's tasks. */
    fun spaceToday(context: Context): PendingIntent =
        activity(context, RC_SPACE, MainActivity.openPath(context, "/space/todos?view=today"))

    /** Opens one task card in /space. */
    fun spaceTodo(context: Context, todoId: String): PendingIntent = activity(
        context,
        RC_TODO_BASE + (todoId.hashCode() and 0xFFFF),
        MainActivity.openPath(context, "/space/todos?focus=" + Uri.encode(todoId)),
    )

    /** Opens a fresh chat. */
    fun newChat(context: Context): PendingIntent =
        activity(context, RC_CHAT, MainActivity.openPath(context, "/"))

    /** Empty quick-input sheet. */
    fun quickInput(context: Context): PendingIntent =
        activity(context, RC_INPUT, QuickInputActivity.intent(context))

    /** Quick-input sheet in voice mode. */
    fun voiceInput(context: Context): PendingIntent =
        activity(context, RC_VOICE, QuickInputActivity.intent(context, voice = true))

    /** Quick-input sheet pre-filled with the task-mode prefix. */
    fun addTask(context: Context, prefix: String): PendingIntent =
        activity(context, RC_ADD_TASK, QuickInputActivity.intent(context, prefix = prefix))

    /** Launches the call forwarder activity. */
    fun call(context: Context): PendingIntent =
        activity(context, RC_CALL, Intent(context, CallLauncherActivity::class.java))

    // ---- broadcast (no UI) ----

    /**
     * Tasks-sticker checkbox. The id rides in intent DATA, not just the extra:
     * PendingIntents that differ only in extras compare EQUAL and get their
     * extras replaced by the newest instance, so without distinct data every
     * row's checkbox would end up carrying the same id.
     */
    fun check(context: Context, todoId: String): PendingIntent {
        // The component and the per-task data URI make each row's intent distinct, even though
        // every row shares request code 0.
        val intent = Intent(context, WidgetCheckReceiver::class.java)
            .setData(Uri.parse("klee-widget://todo/${Uri.encode(todoId)}"))
            .putExtra(WidgetCheckReceiver.EXTRA_ID, todoId)
        // Request code 0 for every row works because the data URI already keeps the rows apart.
        return PendingIntent.getBroadcast(context, 0, intent, FLAGS)
    }

    private fun activity(context: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, code, intent, FLAGS)
}
