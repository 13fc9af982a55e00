/*
 * Posts the two update notifications: a prompt that opens a caller-supplied install-confirmation
 * intent, and a notice that the update finished and opens MainActivity. Both go through the
 * private notify helper, which posts on the channel registered by createChannel, so createChannel
 * must have run before either call. The notification ids double as PendingIntent request codes,
 * which keeps the two intents distinct and lets showUpdated remove the confirm prompt by id.
 */
package ru.solnenex.klee.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.solnenex.klee.R
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.onboarding.SetupChecks

object UpdateNotifications {
    private const val CHANNEL = "updates"
    /**
     * Also the request code of the confirm PendingIntent, so a later confirm replaces the earlier
     * notification and intent instead of stacking.
     */
    private const val ID_CONFIRM = 1
    private const val ID_DONE = 2

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun showConfirm(context: Context, confirmIntent: Intent, versionName: String) {
        // FLAG_UPDATE_CURRENT swaps in the extras of the newest confirmIntent, so tapping an older
        // prompt still opens the latest install.
        val pi = PendingIntent.getActivity(context, ID_CONFIRM, confirmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notify(context, ID_CONFIRM, context.getString(R.string.update_confirm_title), context.getString(R.string.update_confirm_text, versionName), pi)
    }

    fun showUpdated(context: Context, versionName: String) {
        val open = PendingIntent.getActivity(context, ID_DONE, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Removes any leftover confirm prompt, because once the update is done it would point at
        // an install that is no longer needed.
        context.getSystemService(NotificationManager::class.java).cancel(ID_CONFIRM)
        notify(context, ID_DONE, context.getString(R.string.update_done_title), context.getString(R.string.update_done_text, versionName), open)
    }

    private fun notify(context: Context, id: Int, title: String, text: String, intent: PendingIntent) {
        // Without the notification permission nothing is posted and no error is raised.
        if (!SetupChecks.notificationsGranted(context)) return
        // The big-text style lets long messages expand, and auto-cancel dismisses the notification
        // when tapped.
        val n = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_klee)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(id, n)
    }
}
