/*
 * Checks device linking against a stubbed backend. A session cookie alone links nothing unless the
 * server accepts it. Refresh swaps a valid token for a new one, keeps it when the server cannot be
 * reached, and drops it when the server rejects it. Unlink clears it in every case shown.
 */
package ru.solnenex.klee.auth

import android.webkit.CookieManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.StubBackend

@RunWith(KleeTestRunner::class)
class DeviceLinkTest {
    @get:Rule val backend = StubBackend()

    /**
     * Both getters build new objects on each access, so each assertion goes through a fresh
     * TokenStore and DeviceLink.
     */
    private val tokens get() = TokenStore(backend.app)
    private val link get() = DeviceLink(tokens)

    @Test
    fun linkFailsWithoutValidSession() = runBlocking {
        assertFalse(link.hasWebSession())
        assertFalse(link.linkFromWebSession())
        // The cookie makes hasWebSession true, but the server refuses the expired value, so
        // linking fails and stores no token.
        CookieManager.getInstance().setCookie(backend.stub.baseUrl, "klee_session=expired")
        assertTrue(link.hasWebSession())
        assertFalse(link.linkFromWebSession())
        assertNull(tokens.get())
    }

    @Test
    fun refreshReplacesOrForgetsTokenAndUnlinkAlwaysForgets() = runBlocking {
        val first = backend.link()
        link.refresh()
        val second = tokens.get()!!
        assertNotEquals(first, second)
        assertTrue(backend.stub.isTokenValid(second))

        // With an address nothing listens on, refresh gets no server answer at all, and the stored
        // token must survive that.
        System.setProperty("klee.base_url", "http://127.0.0.1:1")
        link.refresh()
        assertEquals(second, tokens.get())
        link.unlink()
        assertNull(tokens.get())

        System.setProperty("klee.base_url", backend.stub.baseUrl)
        // Restoring the token that the first refresh replaced makes the reachable server refuse
        // it, and refresh then forgets it.
        tokens.set(first)
        link.refresh()
        assertNull(tokens.get())
    }
}
