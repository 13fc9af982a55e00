package ru.solnenex.klee

import android.os.Looper
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.stub.KleeStub
import ru.solnenex.klee.todos.TodoSyncWorker
import ru.solnenex.klee.update.UpdateRunner

const val USER = "anna@example.com"
const val PASSWORD = "klee"

/** The stub Klee server for one test, with the app's base URL pointed at it and a test WorkManager. */
class StubBackend : ExternalResource() {
    lateinit var stub: KleeStub
    val app: KleeApp get() = RuntimeEnvironment.getApplication() as KleeApp

    override fun before() {
        stub = KleeStub().start()
        System.setProperty("klee.base_url", stub.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    override fun after() {
        // A chat the test started checks for updates under UpdateRunner's lock, resuming on the main
        // looper; that check must end before Robolectric resets the looper, or the lock stays held.
        val lock = UpdateRunner::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(UpdateRunner)
        waitFor { !(lock as Mutex).isLocked }
        WorkManagerTestInitHelper.closeWorkDatabase()
        stub.close()
        System.clearProperty("klee.base_url")
    }

    /**
     * Links the device as [email]: the token the server issued, kept where the app keeps it. Work on
     * the app's scope (KleeApp.onCreate's token refresh among it) ends first, so none of it swaps the token.
     */
    fun link(email: String = USER): String {
        settle()
        return stub.issueToken(email).also { TokenStore(app).set(it) }
    }

    /** Runs the main looper until the work on KleeApp's appScope (receivers, the start-up refresh) is over. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { app.appScope.coroutineContext.job.children.none() }
    }

    /** One todo sync, as WorkManager runs TodoSyncWorker. */
    fun sync() = runBlocking { TestListenableWorkerBuilder<TodoSyncWorker>(app).build().doWork() }
}

/** Runs the main looper until [done] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
