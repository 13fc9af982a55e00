/*
 * Hands a downloaded APK to PackageInstaller. The session reports back to InstallReceiver, which
 * asks the user to confirm the install and, once the app has been replaced, says it is updated.
 */
package ru.solnenex.klee.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat
import java.io.File

object ApkInstaller {

    const val EXTRA_VERSION_NAME = "version_name"

    fun install(app: Context, apk: File, manifest: UpdateManifest) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // MUTABLE: the installer fills in the status and, when the user must confirm, the intent.
            val status = PendingIntent.getBroadcast(
                app,
                sessionId,
                Intent(app, InstallReceiver::class.java).putExtra(EXTRA_VERSION_NAME, manifest.versionName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }
}

/** Статус сессии установки и замена приложения новой версией. */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            UpdateNotifications.showUpdated(context, installed.orEmpty())
            return
        }
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
                UpdateNotifications.showConfirm(
                    context,
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    intent.getStringExtra(ApkInstaller.EXTRA_VERSION_NAME).orEmpty(),
                )
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> Log.w("KleeUpdate", "Install failed: $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
