package ru.solnenex.klee.onboarding

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The things a device needs before the assistant works as intended.
 *
 * Each check reads the live system state.
 */
object SetupChecks {

    fun micGranted(context: Context): Boolean = granted(context, Manifest.permission.RECORD_AUDIO)

    /**
     * Below Android 13 notifications need no runtime permission, so the check passes there.
     */
    fun notificationsGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * A missing RoleManager service counts as not holding the role.
     */
    fun isDefaultAssistant(context: Context): Boolean =
        context.getSystemService(RoleManager::class.java)
            ?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true

    /**
     * True only once the user has let this app install other apps.
     */
    fun canInstallUpdates(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** True once nothing is left to fix. */
    fun allGranted(context: Context): Boolean =
        micGranted(context) &&
            notificationsGranted(context) &&
            isDefaultAssistant(context) &&
            canInstallUpdates(context)

    /**
     * Where the user finishes setting up Klee as the default assistant.
     */
    fun assistantSettingsIntent(): Intent =
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)

    /**
     * The per-app "install unknown apps" screen for this package.
     */
    fun installSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /**
     * Any result other than PERMISSION_GRANTED reads as false.
     */
    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
