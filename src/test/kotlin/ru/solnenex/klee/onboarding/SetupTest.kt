/*
 * Drives OnboardingActivity with a linked device. Its five step rows hide their action once the
 * step is done, and they are rechecked on resume. Unlink revokes the token both on the server and
 * locally. The update check shows two toasts, and open chat starts MainActivity and finishes
 * setup.
 */
package ru.solnenex.klee.onboarding

import android.Manifest
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.R
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.waitFor

@RunWith(KleeTestRunner::class)
class SetupTest {
    @get:Rule val backend = StubBackend()

    @Test
    fun rowsFollowLiveStateUnlinkAndUpdateCheck() {
        val token = backend.link()
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        val setup = controller.get()
        val steps = setup.findViewById<LinearLayout>(R.id.steps)
        fun action(row: Int) = steps.getChildAt(row).findViewById<View>(R.id.step_action).visibility
        assertEquals(5, steps.childCount)
        // Row 0 (linked) needs no action, while row 1 waits for the microphone permission.
        assertEquals(View.GONE, action(0))
        assertEquals(View.VISIBLE, action(1))

        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting the permission and cycling pause/resume updates the rows without adding new
        // ones.
        controller.pause().resume()
        assertEquals(5, steps.childCount)
        assertEquals(View.GONE, action(1))

        val unlink = setup.findViewById<View>(R.id.unlink)
        assertEquals(View.VISIBLE, unlink.visibility)
        unlink.performClick()
        // Unlinking runs in the background. When it ends, the button becomes INVISIBLE rather than
        // GONE, and row 0's action reappears.
        waitFor { unlink.visibility == View.INVISIBLE }
        assertFalse(backend.stub.isTokenValid(token))
        assertNull(TokenStore(backend.app).get())
        assertEquals(View.VISIBLE, action(0))

        // With a quick server the check may end within the click, so both toasts are looked for after it.
        val toasts = ShadowToast.shownToastCount()
        setup.findViewById<View>(R.id.check_update).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == setup.getString(R.string.update_none) }
        assertTrue(ShadowToast.showedToast(setup.getString(R.string.update_checking)))
        // Two toasts appear, first checking and then none.
        assertEquals(toasts + 2, ShadowToast.shownToastCount())

        // Opening chat starts MainActivity and finishes the setup screen.
        setup.findViewById<View>(R.id.open_chat).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertTrue(setup.isFinishing)
    }
}
