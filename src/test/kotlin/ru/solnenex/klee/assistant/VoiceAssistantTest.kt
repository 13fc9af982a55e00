/*
 * Exercises the voice assistant against the stub backend. It covers a session shown as the voice
 * interaction manager would show it, and a full call over the stub's Live channel that runs a
 * device tool and is ended by the server. It also covers a token the server rejects, a missing mic
 * permission, the call launcher with and without the assistant role, the recognition service, and
 * screen-text extraction. UpdateGate.voiceActive is read throughout as the sign that a call is
 * live. CountedAudioEffect tracks the voice effects that the call opens and releases.
 */
package ru.solnenex.klee.assistant

import android.Manifest
import android.app.Activity
import android.app.assist.AssistStructure
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.AttributionSource
import android.content.Intent
import android.media.audiofx.AudioEffect
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.update.UpdateGate
import ru.solnenex.klee.waitFor
import ru.solnenex.klee.widgets.CallLauncherActivity

@RunWith(KleeTestRunner::class)
class VoiceAssistantTest {
    /**
     * For each test, the rule starts the stub, points the app's base URL at it and sets up a test
     * WorkManager.
     */
    @get:Rule val backend = StubBackend()

    private val app get() = backend.app
    private val live get() = backend.stub.live

    /** The session Android's voice interaction manager would create and show. */
    private fun showSession(): KleeSession {
        // The service is created first, and the session is created before show is called, matching
        // the order Android uses.
        val service = Robolectric.buildService(KleeSessionService::class.java).create().get()
        val session = service.onNewSession(null) as KleeSession
        shadowOf(session).create()
        session.show(Bundle(), 0)
        return session
    }

    private fun KleeSession.text(id: Int) = window.findViewById<TextView>(id).text.toString()

    /** Lets [ms] of time pass on the main thread, frame by frame, so animations and delays run out. */
    private fun settle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** A granted mic delivering 100 ms of silence per chunk, paced as the real one, with the three voice effects. */
    private fun grantMic() {
        // Without this grant, the sheet takes the blocked path tested in
        // withoutMicTheSheetIsBlockedAndOffersTheApp.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS)
            .forEach { ShadowAudioEffect.addEffect(AudioEffect.Descriptor().apply { type = it }) }
        // Each read reports a full chunk of silence and sleeps 100 ms, so capture runs at a
        // real-time pace instead of spinning.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) =
                size.also { Thread.sleep(100) }
        })
    }

    /**
     * The counting shadow replaces AudioEffect only for this test, so open reflects this call's
     * effects.
     */
    @Test
    @Config(shadows = [CountedAudioEffect::class])
    fun callConnectsListensRunsToolAndHangsUp() {
        grantMic()
        backend.link()
        val session = showSession()
        // The connecting state and the update gate are already set right after show, before the
        // Live socket answers.
        assertEquals(app.getString(R.string.state_connecting), session.text(R.id.state))
        assertTrue(UpdateGate.voiceActive && shadowOf(session).isWindowVisible)

        val listening = app.resources.getStringArray(R.array.state_listening)
        // The listening label is picked from a string array, so the test checks membership.
        // waitFor keeps the main looper running while it waits.
        waitFor { session.text(R.id.state) in listening }
        assertEquals(app.getString(R.string.call_clock, 0, 0), session.text(R.id.clock))
        // Three effects, one for each of the AEC, AGC and NS descriptors registered by grantMic.
        assertEquals(3, CountedAudioEffect.open.size)
        val query = live.lastQuery!!
        // The query is passed as the assertion message, so a failure prints the whole connect
        // query.
        assertTrue(query, query.endsWith("&mode=assistant") && "next_alarm" in query && "set_alarm," in query)

        // The stub plays the server's part: it asks the device to run next_alarm under id c1, and
        // the reply must echo that id.
        live.send("""{"type":"device_call","id":"c1","name":"next_alarm","args":{}}""")
        var result: JSONObject? = null
        waitFor { live.awaitFrame("device_result", 20).also { result = it } != null }
        assertEquals("c1", result!!.getString("id"))
        assertTrue(result!!.getBoolean("ok"))
        // Robolectric has no alarm set, so the tool reports that there are none.
        assertEquals("Сейчас на телефоне нет включённых будильников.", result!!.getString("result"))
        // Audio frames reaching the stub show that mic audio is streamed during the call.
        waitFor { live.audioFrames > 0 }

        // After the server's ended message, the gate clears, the state shows an ended label, the
        // socket closes and every effect is released. Once 500 ms of frames have passed, the
        // window is hidden.
        live.send("""{"type":"ended"}""")
        waitFor { !UpdateGate.voiceActive }
        assertTrue(session.text(R.id.state) in app.resources.getStringArray(R.array.state_ended))
        assertTrue(live.awaitClosed(5_000))
        assertEquals(0, CountedAudioEffect.open.size)
        settle(500)
        assertFalse(shadowOf(session).isWindowVisible)
    }

    /**
     * The stub does not know this token, so the session shows its session error. Five seconds of
     * frames then let the call end and the window close.
     */
    @Test
    fun unknownTokenShowsSessionErrorAndEndsCall() {
        grantMic()
        TokenStore(app).set("not-a-token")
        val session = showSession()
        waitFor { session.text(R.id.message) == app.getString(R.string.call_error_session) }
        settle(5_000)
        assertFalse(UpdateGate.voiceActive)
        assertFalse(shadowOf(session).isWindowVisible)
    }

    /**
     * grantMic is not called here, so RECORD_AUDIO is missing. The call never starts, and the
     * action button opens the app instead.
     */
    @Test
    fun withoutMicTheSheetIsBlockedAndOffersTheApp() {
        backend.link()
        val session = showSession()
        assertEquals(app.getString(R.string.assistant_need_mic), session.text(R.id.message))
        val action = session.window.findViewById<View>(R.id.action)
        assertEquals(View.VISIBLE, action.visibility)
        assertFalse(UpdateGate.voiceActive)

        action.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        settle(500)
        assertFalse(shadowOf(session).isWindowVisible)
    }

    /**
     * No assistant role is held here. The launcher shows a toast, opens onboarding and finishes.
     */
    @Test
    fun callButtonNeedsTheDefaultAssistant() {
        val activity = Robolectric.buildActivity(CallLauncherActivity::class.java).create().get()
        assertEquals(app.getString(R.string.call_need_assistant), ShadowToast.getTextOfLatestToast())
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callButtonShowsTheAssistantSession() {
        // Holding the role and calling onReady lets the launcher reach the service. onShutdown
        // runs in finally, so the service stops even when an assertion fails.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        val service = Robolectric.buildService(KleeVoiceInteractionService::class.java).create().get()
        service.onReady()
        try {
            val activity = Robolectric.buildActivity(CallLauncherActivity::class.java).create().get()
            assertTrue(activity.isFinishing)
            // A recorded session bundle means the session was requested through the service, and
            // no activity was started.
            assertTrue(shadowOf(service).lastSessionBundle != null)
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            service.onShutdown()
        }
    }

    @Test
    fun recognitionServiceAnswersEveryStartWithAnError() {
        val service = Robolectric.buildService(KleeRecognitionService::class.java).create().get()
        val errors = mutableListOf<Int>()
        // IRecognitionListener is hidden API. A dynamic proxy stands in for it and records each
        // onError code, and the Callback is built through its private constructor.
        val type = Class.forName("android.speech.IRecognitionListener")
        val listener = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            if (m.name == "onError") errors += a[0] as Int
            null
        }
        val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, type, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, listener, null)
        // onStartListening is protected and is called by reflection. The service must answer with
        // exactly one ERROR_SERVER.
        KleeRecognitionService::class.java
            .getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
            .apply { isAccessible = true }.invoke(service, Intent(), callback)
        assertEquals(listOf(SpeechRecognizer.ERROR_SERVER), errors)
    }

    @Test
    fun screenTextIsTheVisibleTextOfTheWindow() {
        assertNull(ScreenTextExtractor.extract(null))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity)
        fun add(text: String, hint: String? = null, shown: Int = View.VISIBLE, label: String? = null) =
            root.addView(TextView(activity).also { it.text = text; it.hint = hint; it.visibility = shown; it.contentDescription = label })
        fun capture(): AssistStructure {
            shadowOf(Looper.getMainLooper()).idle()
            return AssistStructure(activity, false, 0).apply { activityComponent = ComponentName("com.example", "A") }
        }
        // Expected results: the first line names the app package. An empty text falls back to its
        // hint, and a text wins over its hint. The GONE view is skipped. The padded duplicate is
        // trimmed and dropped. Empty text with no hint uses contentDescription.
        add("Привет"); add("", "Поиск"); add("Текст", "Подсказка"); add("скрыто", shown = View.GONE); add(" Привет "); add("", label = "Кнопка")
        activity.setContentView(root)
        assertEquals("Приложение: com.example\nПривет\nПоиск\nТекст\nКнопка", ScreenTextExtractor.extract(capture()))
        root.removeAllViews()
        // A window whose only text is blank gives null, so the package line alone is not returned.
        add(" ")
        assertNull(ScreenTextExtractor.extract(capture()))
        add("я".repeat(7000))
        val cut = ScreenTextExtractor.extract(capture())!!
        // The text is cut to its first 6000 characters, and then the truncation marker is
        // appended.
        assertEquals("\n…[обрезано]", cut.substring(6000))
        assertTrue(cut.startsWith("Приложение: com.example\nяяя"))
    }
}

/** Keeps the audio effects made and not yet released; Robolectric's own list skips setup past SDK 29. */
@Implements(AudioEffect::class)
class CountedAudioEffect : ShadowAudioEffect() {
    /**
     * This is the AudioEffect being shadowed, so the set holds real effect objects.
     */
    @RealObject private lateinit var effect: AudioEffect

    /**
     * Returning 0 is taken by AudioEffect as a successful setup, and each setup adds the effect to
     * open. Release removes it again.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_setup(self: Any, type: String, uuid: String, priority: Int, session: Int, device: Int,
                               address: String?, id: IntArray, desc: Array<Any?>, source: Parcel, probe: Boolean) = 0.also { open += effect }

    @Implementation
    override fun native_release() { open -= effect }

    /**
     * A set, so an effect that is released is removed once and cannot be counted twice.
     */
    companion object { val open = mutableSetOf<AudioEffect>() }
}
