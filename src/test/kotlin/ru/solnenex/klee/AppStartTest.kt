/*
 * Checks what starting the app leaves behind. KleeTestRunner creates the manifest's providers
 * first, so WorkManager exists before KleeApp.onCreate runs. The test then expects the two
 * notification channels, exactly one enqueued job under each of two unique work names, and exactly
 * one dynamic shortcut, whose id is setup.
 */
package ru.solnenex.klee

import android.app.NotificationManager
import android.content.pm.ShortcutManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(KleeTestRunner::class)
class AppStartTest {

    @Test
    fun startSetsUpChannelsWorkAndShortcut() {
        // Robolectric created KleeApp as Android does; its WorkManager came from the manifest's provider.
        val app = RuntimeEnvironment.getApplication() as KleeApp
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("updates"))
        assertNotNull(notifications.getNotificationChannel("todo_deadlines"))

        val work = WorkManager.getInstance(app)
        // single() throws when a name has no work or more than one entry, so this also catches
        // start-up enqueuing a duplicate.
        for (name in listOf("klee-update", "klee-todo-sync")) {
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single()
        assertEquals("setup", shortcut.id)
    }
}
