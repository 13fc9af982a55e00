package ru.solnenex.klee.todos

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.USER
import ru.solnenex.klee.waitFor

@RunWith(KleeTestRunner::class)
class RemindersTest {
    @get:Rule val backend = StubBackend()
    private val app get() = backend.app
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private val hour = 3_600_000L
    private val day = 24 * hour

    /** Anna's todos are exactly [deadlines] (due that long from now); the device is linked, notifications allowed. */
    private fun linkedWith(vararg deadlines: Pair<String, Duration>) {
        backend.stub.todos(USER).forEach { backend.stub.removeTodo(USER, it.id) }
        for ((id, inTime) in deadlines) backend.stub.addTodo(USER, id, "Дело $id", now + inTime)
        backend.link()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun at(inTime: Duration) = (now + inTime).toEpochMilli()


    /** The reminder alarms set: (intent, trigger time), by time. */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent to it.triggerAtTime }
        .filter { it.first.component?.className == TodoReminderReceiver::class.java.name }
        .sortedBy { it.second }

    private fun alarmTimes() = alarms().map { (intent, time) -> intent.getStringExtra(TodoAlarms.EXTRA_ID) to time }

    private fun shown() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .filter { it.tag == TodoNotifications.TAG }.map { it.notification.extras.getString("todo_id") }

    @Test
    fun syncSetsPlannedAlarmsAndDropsWhatLeft() {
        val a = Duration.ofHours(2)
        val b = Duration.ofDays(3)
        linkedWith("a" to a, "b" to b)

        assertEquals(ListenableWorker.Result.success(), backend.sync())
        // a, due in 2 h, gets HOUR and DUE, because its day-before point has already passed. b,
        // due in 3 days, gets DAY, HOUR and DUE. The earliest alarm is a's HOUR alarm.
        assertEquals(
            listOf("a" to at(a) - hour, "a" to at(a), "b" to at(b) - day, "b" to at(b) - hour, "b" to at(b)),
            alarmTimes(),
        )
        val (intent, _) = alarms().first()
        assertEquals("Дело a", intent.getStringExtra(TodoAlarms.EXTRA_TITLE))
        assertEquals(at(a), intent.getLongExtra(TodoAlarms.EXTRA_DEADLINE, 0))
        assertEquals("HOUR", intent.getStringExtra(TodoAlarms.EXTRA_STAGE))

        // Both notifications are shown by hand. After a moves to 4 h and b is removed, a resync
        // replaces a's alarms, drops all of b's, and cancels b's notification while a's stays.
        for (id in listOf("a", "b")) {
            TodoNotifications.show(app, TodoDeadline(id, "Дело $id", at(b), false), ReminderStage.DAY)
        }
        val moved = Duration.ofHours(4)
        backend.stub.addTodo(USER, "a", "Дело a", now + moved)
        backend.stub.removeTodo(USER, "b")
        backend.sync()
        assertEquals(listOf("a" to at(moved) - hour, "a" to at(moved)), alarmTimes())
        assertEquals(listOf("a"), shown())
    }

    @Test
    fun reminderShowsWhileStillDueAndDoneCompletesTheTodo() {
        linkedWith("a" to Duration.ofHours(2), "c" to Duration.ofHours(3))
        backend.sync()
        // c's deadline moves after the sync, so its old alarm fires against a deadline that no
        // longer matches. Only a gets a notification.
        backend.stub.addTodo(USER, "c", "Дело c", now + Duration.ofHours(5))

        for (id in listOf("a", "c")) {
            app.sendBroadcast(alarms().first { it.first.getStringExtra(TodoAlarms.EXTRA_ID) == id }.first)
        }
        // Waits for the background work started by the broadcasts before checking notifications.
        backend.settle()
        assertEquals(listOf("a"), shown())

        val notification = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains("Дело a"))
        notification.actions.single().actionIntent.send()
        waitFor { backend.stub.todos(USER).first { it.id == "a" }.completedAt != null && shown().isEmpty() }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.todo_done_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun parseKeepsOpenTodosWithTitleAndDeadline() {
        // Only "a" survives, with its title trimmed and important kept. Entries that are
        // completed, have a missing, null or unparsable deadline, have a blank title, or are not
        // objects are all skipped.
        val json = """{"todos":[
            {"id":"a","title":" Дело ","deadlineAt":"2030-01-01T10:00:00Z","important":true},
            {"id":"done","title":"x","deadlineAt":"2030-01-01T10:00:00Z","completedAt":"2029-12-31T10:00:00Z"},
            {"id":"none","title":"x"},
            {"id":"null","title":"x","deadlineAt":null},
            {"id":"bad","title":"x","deadlineAt":"завтра"},
            {"id":"blank","title":"  ","deadlineAt":"2030-01-01T10:00:00Z"},
            5, "строка"]}"""
        assertEquals(
            listOf(TodoDeadline("a", "Дело", Instant.parse("2030-01-01T10:00:00Z").toEpochMilli(), true)),
            TodoDeadlines.parse(json),
        )
        assertEquals(emptyList<TodoDeadline>(), TodoDeadlines.parse("{не json"))
        assertEquals(emptyList<TodoDeadline>(), TodoDeadlines.parse("""{"items":[]}"""))
    }

    @Test
    fun planKeepsTheWindowInOrderUpToTheCap() {
        val t0 = 1_000_000_000_000L
        fun todo(id: String, deadline: Long) = TodoDeadline(id, id, deadline, false)
        val plan = TodoDeadlines.plan(
            listOf(todo("late", t0 + TodoDeadlines.HORIZON_MS + 1), todo("edge", t0 + TodoDeadlines.HORIZON_MS), todo("soon", t0 + hour)),
            t0,
        )
        // soon (1 h out) keeps only DUE, because its HOUR point equals t0. late, 1 ms past
        // HORIZON_MS, loses DUE, while edge, exactly at it, keeps DUE. Items are ordered by
        // trigger time.
        assertEquals(
            listOf("soon|DUE", "edge|DAY", "late|DAY", "edge|HOUR", "late|HOUR", "edge|DUE"),
            plan.map { it.key },
        )
        val many = TodoDeadlines.plan((100 downTo 1).map { todo("t$it", t0 + day + it * 1000L) }, t0)
        assertEquals(TodoDeadlines.MAX_ALARMS, many.size)
        assertEquals(listOf("t1|DAY", "t2|DAY"), many.take(2).map { it.key })
        assertEquals("t50|HOUR", many.last().key)
    }
}
