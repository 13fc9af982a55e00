package ru.solnenex.klee

import android.app.Application
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.solnenex.klee.auth.DeviceLink
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.todos.TodoNotifications
import ru.solnenex.klee.todos.TodoSyncWorker
import ru.solnenex.klee.update.UpdateNotifications
import ru.solnenex.klee.update.UpdateWorker

class KleeApp : Application() {

    /**
     * The SupervisorJob keeps one failing child from cancelling the scope or its siblings, and the
     * work runs on the Default pool, off the main thread.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built on first access; the default synchronized lazy gives one instance even when the main
     * thread and appScope reach it concurrently.
     */
    val deviceLink: DeviceLink by lazy { DeviceLink(TokenStore(this)) }

    override fun onCreate() {
        super.onCreate()
        UpdateNotifications.createChannel(this)
        UpdateWorker.schedule(this)
        TodoNotifications.createChannel(this)
        TodoSyncWorker.schedule(this)
        publishSetupShortcut()
        // Runs off the main thread, so onCreate returns without waiting for the refresh.
        appScope.launch { deviceLink.refresh() }
    }

    private fun publishSetupShortcut() {
        // Assigning dynamicShortcuts replaces the whole list, so publishing the fixed id "setup"
        // on every start keeps exactly one entry.
        val shortcut = ShortcutInfo.Builder(this, "setup")
            .setShortLabel(getString(R.string.shortcut_setup))
            .setLongLabel(getString(R.string.onboarding_title))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_stat_klee))
            .setIntent(
                Intent(Intent.ACTION_VIEW, null, this, OnboardingActivity::class.java)
            )
            .build()
        // Any exception from the shortcut manager is swallowed, and a null service is skipped, so
        // shortcut publishing cannot abort startup.
        runCatching {
            getSystemService(ShortcutManager::class.java)
                ?.dynamicShortcuts = listOf(shortcut)
        }
    }
}
