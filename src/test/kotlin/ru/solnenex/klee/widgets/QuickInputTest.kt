/*
 * Checks the quick-input screen end to end. The send helper opens it with an optional prefix,
 * types, taps send and requires it to finish. The draft it hands on is read back out of the chat
 * WebView's KleeApp bridge.
 */
package ru.solnenex.klee.widgets

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.chat.MainActivity

@RunWith(KleeTestRunner::class)
class QuickInputTest {
    @get:Rule val backend = StubBackend()

    private fun send(prefix: String?, typed: String): QuickInputActivity {
        val intent = QuickInputActivity.intent(backend.app, prefix)
        val activity = Robolectric.buildActivity(QuickInputActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.quick_text).append(typed)
        activity.findViewById<View>(R.id.quick_send).performClick()
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun sendOpensChatWithDraftThroughAliasAndEmptyJustCloses() {
        // Whitespace alone sends nothing: the screen closes without starting an activity.
        assertNull(shadowOf(send(null, "   ")).nextStartedActivity)
        // The result drops the trailing space of the typed text but keeps the one that ends the
        // prefix.
        val intent = shadowOf(send("Задача: ", "купить молоко ")).nextStartedActivity
        assertEquals("ru.solnenex.klee.chat.DraftChatAlias", intent.component?.className)
        val chat = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val frame = chat.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val bridge = shadowOf(frame.getChildAt(0) as WebView).getJavascriptInterface("KleeApp")
        // takeDraft is looked up by name and made accessible, so renaming it breaks this test only
        // at run time.
        val draft = bridge.javaClass.getDeclaredMethod("takeDraft").apply { isAccessible = true }.invoke(bridge)
        val json = JSONObject(draft as String)
        assertEquals("Задача: купить молоко", json.getString("text"))
        assertTrue(json.getBoolean("send"))
    }
}
