/*
 * Drives the update flow against the stub backend: UpdateRunner fetches the offer, classes it as
 * AVAILABLE or REQUIRED, and either defers it or downloads into an installer session. The
 * session's later status and the package-replaced broadcast become the confirm and done
 * notifications. The offers used here imply that the app under test runs as versionCode 14, name
 * 0.3.1.
 */
package ru.solnenex.klee.update

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.update.UpdateDecision.AVAILABLE
import ru.solnenex.klee.update.UpdateDecision.REQUIRED
import ru.solnenex.klee.update.UpdateStatus.DEFERRED
import ru.solnenex.klee.update.UpdateStatus.FAILED
import ru.solnenex.klee.update.UpdateStatus.UP_TO_DATE
import ru.solnenex.klee.waitFor

@RunWith(KleeTestRunner::class)
class UpdateTest {
    @get:Rule val backend = StubBackend()
    private val app get() = backend.app
    private val stub get() = backend.stub
    /**
     * Any bytes do: the stub serves them and, unless told otherwise, advertises their own SHA-256.
     */
    private val apk = "klee 0.3.2".toByteArray()

    /**
     * The voice flag is set on UpdateGate itself, not on an instance, so a test that turns it on
     * must not leak it into the next.
     */
    @After fun endCall() = UpdateGate.setVoiceActive(false)

    private fun runUpdate() = runBlocking { UpdateRunner.run(app) }
    private fun grantInstalls(granted: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single() fails unless exactly one notification is active, so the done notification must
     * replace or clear the confirm prompt rather than stack beside it.
     */
    private fun shown() = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification

    @Test
    fun newerVersionIsDownloadedInstalledAndConfirmed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        grantInstalls(true)
        stub.setUpdate(15, "0.3.2", 1, apk)

        assertEquals(UpdateOutcome(UpdateStatus.INSTALLING, AVAILABLE), runUpdate())
        assertEquals(1, stub.apkDownloads)
        val installer = app.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.single().sessionId)
        // Reads the IntentSender that the app passed when committing, by reflection on
        // Robolectric's session shadow, so the installer's replies can be fired by hand.
        val status = ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")

        val confirm = Intent(Intent.ACTION_VIEW).setPackage("com.android.packageinstaller")
        // Plays the system installer asking for user approval: STATUS_PENDING_USER_ACTION with the
        // confirm screen's intent attached.
        status.sendIntent(
            app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
            null, null,
        )
        idle()
        val prompt = shown()
        assertEquals(app.getString(R.string.update_confirm_text, "0.3.2"), prompt.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(confirm.`package`, shadowOf(prompt.contentIntent).savedIntent.`package`)

        // Plays the platform's broadcast after an install. The done text expects 0.3.1, the
        // version the test app itself runs as, and tapping the notification reopens MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        idle()
        val done = shown()
        assertEquals(app.getString(R.string.update_done_text, "0.3.1"), done.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(done.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun offersAreDecidedAndDeferredWithoutGrantOrDuringCall() {
        // Without the install grant, an offer at the running versionCode 14 is up to date even
        // with a minimum of 20. A minimum of 14 makes 15 optional, and a minimum of 15 makes it
        // required; both are deferred.
        grantInstalls(false)
        stub.setUpdate(14, "0.3.1", 20, apk)
        assertEquals(UpdateOutcome(UP_TO_DATE), runUpdate())
        stub.setUpdate(15, "0.3.2", 14, apk)
        assertEquals(UpdateOutcome(DEFERRED, AVAILABLE), runUpdate())
        stub.setUpdate(15, "0.3.2", 15, apk)
        assertEquals(UpdateOutcome(DEFERRED, REQUIRED), runUpdate())

        // Even with the grant, an active voice call defers a required update, and none of the four
        // runs downloaded anything.
        grantInstalls(true)
        UpdateGate.setVoiceActive(true)
        assertEquals(UpdateOutcome(DEFERRED, REQUIRED), runUpdate())
        assertEquals(0, stub.apkDownloads)
    }

    @Test
    fun failedChecksAreRetriedByTheWorker() {
        grantInstalls(true)
        // The sha256 argument replaces the digest the stub computes from apk; the run must end
        // FAILED and leave no installer session open.
        stub.setUpdate(15, "0.3.2", 1, apk, sha256 = "00".repeat(32))
        assertEquals(UpdateOutcome(FAILED), runUpdate())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        val worker = TestListenableWorkerBuilder<UpdateWorker>(app).build()
        stub.clearUpdate()
        assertEquals(UpdateOutcome(UP_TO_DATE), runUpdate())
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens at
        // klee.base_url. The worker's check then cannot connect and must come back as retry.
        System.setProperty("klee.base_url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
    }

    @Test
    fun requiredUpdateBlocksTheChatUntilSetup() {
        // A minimum of 15 is above the running 14, so the chat must raise the required-update
        // dialog on its own once started; the test polls for it.
        stub.setUpdate(20, "1.0.0", 15, apk)
        val chat = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)

        // Drops the activities started during setup, so nextStartedActivity is the one the button
        // opened.
        shadowOf(chat).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component?.className)
        assertTrue(chat.isFinishing)
    }
}
