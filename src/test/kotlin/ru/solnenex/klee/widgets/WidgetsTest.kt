package ru.solnenex.klee.widgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.USER
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.stub.StubData
import ru.solnenex.klee.waitFor

@RunWith(KleeTestRunner::class)
class WidgetsTest {
    @get:Rule val backend = StubBackend()
    private val app get() = backend.app
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val now = Instant.now()

    private fun todos(vararg todos: Pair<String, Duration>, done: String? = null) {
        backend.stub.todos(USER).forEach { backend.stub.removeTodo(USER, it.id) }
        for ((id, ago) in todos) backend.stub.addTodo(USER, id, "Дело $id", now - ago)
        if (done != null) backend.stub.addTodo(USER, done, "Дело $done", now, completedAt = now)
    }


    private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = widgets.createWidget(provider, layout)

    /**
     * Reports a single size in OPTION_APPWIDGET_SIZES, which sizesOf prefers over the min and max
     * options, so each call picks the layout for that size.
     */
    private fun resize(id: Int, width: Float, height: Float) = AppWidgetManager.getInstance(app).updateAppWidgetOptions(
        id, Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width, height))) },
    )

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
    private fun shows(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    /**
     * Clicks the view, or the child at the given index, and pops the activity that started; gives
     * null when none did.
     */
    private fun tap(id: Int, view: Int, child: Int? = null): Intent {
        val target = widgets.getViewFor(id).findViewById<View>(view)
        (if (child == null) target else (target as ViewGroup).getChildAt(child)).performClick()
        return shadowOf(app).nextStartedActivity
    }

    private fun rows(id: Int) = widgets.getViewFor(id).findViewById<ViewGroup>(R.id.tasks_rows).let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.row_title).text }
    }

    /**
     * True only for a Spanned title with at least one strikethrough span; a plain string counts as
     * not struck.
     */
    private fun struck(title: CharSequence) = (title as? Spanned)?.getSpans(0, title.length, StrikethroughSpan::class.java)?.isNotEmpty() == true

    @Test
    fun tasksWidgetShowsTodayAndTicksATodo() {
        todos("a" to Duration.ofHours(3), "b" to Duration.ofHours(2), "c" to Duration.ofHours(1), done = "d")
        backend.link()
        val id = place(TasksWidgetProvider::class.java, R.layout.widget_tasks)
        resize(id, 200f, 300f)
        assertEquals(app.getString(R.string.widget_loading), text(id, R.id.sticker_message_title))

        backend.sync()
        assertTrue(shows(id, R.id.sticker_task) && !shows(id, R.id.sticker_message))
        assertEquals("Дело a", text(id, R.id.sticker_title))
        assertEquals("+2", text(id, R.id.sticker_more))

        resize(id, 300f, 150f)
        assertEquals(listOf("Дело a", "Дело b"), rows(id).map { it.toString() })
        assertEquals("1 из 4", text(id, R.id.tasks_count))
        assertEquals("ещё 1", text(id, R.id.tasks_more))
        assertEquals("Добавь задачу: ", tap(id, R.id.tasks_add).getStringExtra("prefix"))
        assertEquals("/space/todos?focus=b", tap(id, R.id.tasks_rows, 1).getStringExtra("path"))

        resize(id, 300f, 300f)
        // Ticking a through its PendingIntent shows at once: the count goes to 2 of 4, a moves
        // after the open b and c, and the done rows are struck through.
        WidgetIntents.check(app, "a").send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 из 4", text(id, R.id.tasks_count))
        assertEquals(listOf("Дело b", "Дело c", "Дело a", "Дело d"), rows(id).map { it.toString() })
        assertEquals(listOf(false, false, true, true), rows(id).map(::struck))
        waitFor { backend.stub.todos(USER).first { it.id == "a" }.completedAt != null }
        waitFor { app.appScope.coroutineContext.job.children.none() }
        assertEquals(emptySet<String>(), WidgetStore(app).pendingDone())
        assertEquals("2 из 4", text(id, R.id.tasks_count))
    }

    @Test
    fun tasksWidgetMessagesFollowAccountThenData() {
        val id = place(TasksWidgetProvider::class.java, R.layout.widget_tasks)
        fun message() = text(id, R.id.tasks_empty_title)

        // Account comes first: before linking, the widget asks for login whatever the data.
        backend.sync()
        assertEquals(app.getString(R.string.widget_need_login), message())
        todos()
        backend.link()
        backend.sync()
        assertEquals(app.getString(R.string.widget_no_tasks), message())
        todos(done = "d")
        backend.sync()
        assertEquals(app.getString(R.string.widget_all_done), message())
        // The next two accounts are expected to be stub users with the space off and without
        // access. The stub sends spaceEnabled from the user and answers 402 when access is
        // missing.
        backend.link("vera@example.com")
        backend.sync()
        assertEquals(app.getString(R.string.widget_space_off), message())
        backend.link("boris@example.com")
        backend.sync()
        assertEquals(app.getString(R.string.widget_need_subscription), message())
    }

    @Test
    fun phraseWidgetShowsThePhraseOfTheDay() {
        val id = place(PhraseWidgetProvider::class.java, R.layout.widget_phrase)
        assertEquals(app.getString(R.string.widget_phrase_loading), text(id, R.id.phrase_text))

        backend.link()
        backend.sync()
        val phrases = StubData.load().phrases
        // Same index as the stub's snapshot: day 1 of the year gives the first phrase, each later
        // day the next, wrapping round the list.
        assertEquals(phrases[(LocalDate.now().dayOfYear - 1) % phrases.size], text(id, R.id.phrase_text))
        val opened = tap(id, R.id.phrase_root)
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("/", opened.getStringExtra("path"))

        val work = WorkManager.getInstance(app)
        // Clearing all work first, and waiting for that, means the enqueued sync below can only
        // come from the midnight broadcast.
        work.cancelAllWork().result.get()
        val midnight = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }.single { it.component?.className == WidgetMidnightReceiver::class.java.name }
        app.sendBroadcast(midnight)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("klee-todo-sync-now").get().single().state)

        TokenStore(app).set(null)
        backend.sync()
        assertEquals(app.getString(R.string.widget_phrase_need_login), text(id, R.id.phrase_text))
    }

    @Test
    fun chatWidgetButtonsOpenInputChatVoiceAndCall() {
        val id = place(ChatWidgetProvider::class.java, R.layout.widget_chat)
        fun tap(view: Int) = tap(id, view)

        val input = tap(R.id.chat_input)
        assertEquals(QuickInputActivity::class.java.name, input.component?.className)
        assertFalse(input.getBooleanExtra("voice", false))
        val chat = tap(R.id.chat_plus)
        assertEquals(MainActivity::class.java.name, chat.component?.className)
        assertEquals("/", chat.getStringExtra("path"))
        val voice = tap(R.id.chat_mic)
        assertEquals(QuickInputActivity::class.java.name, voice.component?.className)
        assertTrue(voice.getBooleanExtra("voice", false))
        assertEquals(CallLauncherActivity::class.java.name, tap(R.id.chat_speak).component?.className)
        // Each tap started exactly one activity, so nothing is left queued.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun snapshotParsesAndAppliesMarks() {
        // Entries with an empty id, a blank title or no object at all are dropped. Titles and the
        // phrase come back trimmed, and a missing spaceEnabled counts as true.
        val json = """{"day":"2030-01-01","todos":[
            {"id":"a","title":" Дело a ","when":"","overdue":true},
            {"id":"d","title":"Дело d","when":"10:00","done":true},
            {"id":"b","title":"Дело b","when":null,"color":"sky"},
            {"id":"","title":"без id"}, {"id":"x","title":"  "}, 7],
            "counts":{"done":1,"total":3},"phrase":{"text":" Фраза "}}"""
        val snapshot = WidgetSnapshot.parse(json)!!
        assertEquals(listOf("a", "d", "b"), snapshot.todos.map { it.id })
        assertEquals(WidgetTodo("a", "Дело a", "", "pink", null, true, false, false), snapshot.todos[0])
        assertEquals(listOf("10:00", null), snapshot.todos.drop(1).map { it.whenLabel })
        assertEquals(Triple(true, "Фраза", 1 to 3), Triple(snapshot.spaceEnabled, snapshot.phrase, snapshot.done to snapshot.total))

        // With no marks, withDone returns the very same instance.
        assertTrue(snapshot.withDone(emptySet()) === snapshot)
        val marked = snapshot.withDone(setOf("a", "d", "zzz"))
        assertEquals(listOf("b", "a", "d"), marked.todos.map { it.id })
        assertEquals(2 to 3, marked.done to marked.total)
        assertEquals(listOf("b"), marked.open.map { it.id })
        assertFalse(marked.todos[1].overdue)

        assertNull(WidgetSnapshot.parse("{"))
        // Without counts, the whole snapshot is rejected.
        assertNull(WidgetSnapshot.parse(json.replace("\"counts\"", "\"count\"")))
    }

    @Test
    fun sizesComeFromTheListThenMinWidthMaxHeight() {
        fun sizes(fill: Bundle.() -> Unit) = WidgetRenderer.sizesOf(Bundle().apply(fill))
        val listed = (1..20).map { SizeF(100f + it, 100f) }
        // A duplicate of the first size is dropped and the list is cut to 16.
        assertEquals(
            listed.take(16),
            sizes { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, ArrayList(listOf(listed[0]) + listed)) },
        )
        val portrait = sizes {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        }
        // Without a size list, the renderer uses min width with max height.
        assertEquals(listOf(SizeF(180f, 300f)), portrait)
        // Only a min width, or an empty size list, falls back to 250 by 110 rather than using the
        // given width.
        assertEquals(listOf(SizeF(250f, 110f)), sizes { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180) })
        assertEquals(listOf(SizeF(250f, 110f)), sizes { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf<SizeF>()) })
    }
}
