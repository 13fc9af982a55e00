/*
 * Runs device tools by name through DeviceToolRegistry.execute, with a ToolContext that takes its
 * screen text from a test field. It checks the intents each tool starts and the ToolResult text it
 * returns. Clock tools work through AlarmClock intents and app tools through launcher lookup,
 * https-only URLs, and geo, dial and sms intents. State tools use AudioManager and the screen
 * callback. AppMatcher's normalisation and choice rules are tested on plain label lists.
 */
package ru.solnenex.klee.tools

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.provider.AlarmClock
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.StubBackend

@RunWith(KleeTestRunner::class)
class DeviceToolsTest {
    @get:Rule val backend = StubBackend()

    private val app get() = backend.app
    /**
     * The ToolContext lambda reads this field at call time, so changing it between runs changes
     * what read_screen returns.
     */
    private var screen: String? = null

    private fun run(name: String, args: String = "{}") =
        runBlocking { DeviceToolRegistry.execute(name, JSONObject(args), ToolContext(app) { screen }) }

    /**
     * Fails if the tool started nothing, because the platform null is checked against the non-null
     * Intent return type.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun clockAndAlarmTools() {
        // The unknown day "xx" is dropped, mon and fri become Calendar constants, and the UI is
        // skipped.
        assertEquals(ToolResult.ok("Будильник на 07:05 поставлен."), run("set_alarm", """{"hour":7,"minute":5,"days":["mon","fri","xx"]}"""))
        started().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(7, it.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
            assertEquals(5, it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
            assertEquals(arrayListOf(Calendar.MONDAY, Calendar.FRIDAY), it.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
            assertTrue(it.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
        }
        // Hour 24 is out of range and is refused.
        assertEquals(ToolResult.fail("некорректное время"), run("set_alarm", """{"hour":24,"minute":0}"""))

        assertTrue(run("set_timer", """{"seconds":90}""").ok)
        assertEquals(90, started().getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        // A zero-second timer is refused.
        assertTrue(!run("set_timer", """{"seconds":0}""").ok)

        // The 24-hour time is converted to 12-hour form with a PM flag: 19 becomes 7 PM, 0 becomes
        // 12 AM and 12 becomes 12 PM.
        for ((hour, twelve, pm) in listOf(Triple(19, 7, true), Triple(0, 12, false), Triple(12, 12, true))) {
            assertTrue(run("dismiss_alarm", """{"which":"time","hour":$hour,"minute":30}""").ok)
            val dismiss = started()
            assertEquals(AlarmClock.ALARM_SEARCH_MODE_TIME, dismiss.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE))
            assertEquals(twelve, dismiss.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
            assertEquals(pm, dismiss.getBooleanExtra(AlarmClock.EXTRA_IS_PM, !pm))
        }
        assertEquals(ToolResult.fail("непонятно, какой будильник отключать: «later»"), run("dismiss_alarm", """{"which":"later"}"""))

        // With no alarm clock set the tool reports none. After one is set for 07:30 tomorrow in
        // the system zone, it reports it relative to today.
        assertEquals(ToolResult.ok("Сейчас на телефоне нет включённых будильников."), run("next_alarm"))
        val at = LocalDate.now().plusDays(1).atTime(7, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val show = PendingIntent.getActivity(app, 0, Intent(AlarmClock.ACTION_SHOW_ALARMS), PendingIntent.FLAG_IMMUTABLE)
        app.getSystemService(AlarmManager::class.java).setAlarmClock(AlarmManager.AlarmClockInfo(at, show), show)
        assertEquals(ToolResult.ok("Ближайший будильник: завтра в 07:30."), run("next_alarm"))
    }

    @Test
    fun appTools() {
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        val pm = shadowOf(app.packageManager)
        // A labelled launcher activity is registered. The query with "!" still matches it, while a
        // name matching no label fails.
        pm.addActivityIfNotPresent(maps).nonLocalizedLabel = "Яндекс Карты"
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        assertEquals(ToolResult.ok("Открыла «Яндекс Карты»."), run("open_app", """{"name":"Карты!"}"""))
        assertEquals(maps, started().component)
        assertEquals(ToolResult.fail("приложение «телеграм» не найдено"), run("open_app", """{"name":"телеграм"}"""))

        // A non-https scheme is refused and nothing starts. Surrounding spaces are trimmed before
        // opening.
        assertEquals(ToolResult.fail("нужна ссылка, начинающаяся с https://"), run("open_url", """{"url":"intent://x"}"""))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(run("open_url", """{"url":" https://klee.example/a "}""").ok)
        assertEquals(Uri.parse("https://klee.example/a"), started().data)

        assertEquals(ToolResult.ok("Открыла карты: Красная площадь."), run("navigate_to", """{"query":"Красная площадь"}"""))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The query is URL-encoded into a geo:0,0 URI.
            assertEquals("geo:0,0?q=" + Uri.encode("Красная площадь"), it.dataString)
        }

        // The number keeps its spaces and '#' as the URI's scheme-specific part. SMS uses smsto:
        // and the sms_body extra.
        assertTrue(run("dial_number", """{"number":"+7 900 12#3"}""").ok)
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("+7 900 12#3", it.data!!.schemeSpecificPart)
        }
        assertTrue(run("compose_sms", """{"number":"112","text":"привет"}""").ok)
        started().let {
            assertEquals(Uri.parse("smsto:112"), it.data)
            assertEquals("привет", it.getStringExtra("sms_body"))
        }
    }

    @Test
    fun stateToolsAndFailures() {
        assertEquals(ToolResult.ok("Громкость 100%."), run("set_volume", """{"percent":100}"""))
        val audio = app.getSystemService(AudioManager::class.java)
        // 100% sets the music stream to its maximum, and 101 is refused.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(!run("set_volume", """{"percent":101}""").ok)
        val state = run("device_state")
        assertTrue(state.ok)
        // device_state returns five lines, including the music volume.
        assertEquals(5, state.text.lines().size)
        assertTrue(state.text, "Громкость мультимедиа: 100%" in state.text)

        screen = "Привет, мир"
        assertEquals(ToolResult.ok("Привет, мир"), run("read_screen"))
        // Text of blanks only counts as a failure.
        screen = "  "
        assertTrue(!run("read_screen").ok)

        assertEquals(ToolResult.fail("приложение не умеет «fly»"), run("fly"))
        // With checkActivities(true), a start that nothing resolves throws, and the tool reports
        // it as having no suitable app.
        shadowOf(app).checkActivities(true)
        assertEquals(ToolResult.fail("на телефоне нет подходящего приложения"), run("set_timer", """{"seconds":60}"""))
    }

    @Test
    fun appMatcherRules() {
        fun find(query: String, vararg labels: String) = AppMatcher.find(query, labels.map { AppMatcher.App(it, it) })?.label
        // Case is lowered, the dash becomes a space, and punctuation and outer spaces go.
        assertEquals("карты google", AppMatcher.normalize("  Карты—Google!! "))
        // An exact label wins. Without one, the label starting with the query beats the one ending
        // with it.
        assertEquals("Карты", find("карты", "Яндекс Карты", "Карты Google", "Карты"))
        assertEquals("Карты Google", find("карты", "Яндекс Карты", "Карты Google"))
        // A label containing the whole phrase wins, and an inflected word inside a longer request
        // still matches.
        assertEquals("Новая моя почта", find("моя почта", "Почта Ру", "Новая моя почта"))
        assertEquals("Яндекс Почта", find("открой почту яндекс", "Яндекс Почта"))
        // Of two labels starting with the query, the shorter one is picked, and ё matches е.
        assertEquals("Почта ru", find("почта", "Почта Mail.ru", "Почта ru"))
        assertEquals("Ёлка", find("елка", "Ёлка"))
        // These queries and labels give no match, and a query of punctuation only gives null.
        assertNull(find("в тг", "в ok", "тг-бот"))
        assertNull(find("!!", "Карты"))
        assertNull(find("банк", "Карты", "Почта"))
    }
}
