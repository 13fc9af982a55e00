/*
 * Drives MainActivity under Robolectric against a stubbed backend, reaching into its view tree,
 * where the WebView is the first child of the root layout. The tests cover web login leading to a
 * linked device and a sync job, and path opening limited to the backend origin. They also cover
 * drafts and page colour passed through the "KleeApp" JavaScript bridge, back navigation, external
 * links, and microphone and file-chooser requests from the page. The bridge helper calls interface
 * methods by reflection and then idles the main looper, so their posted effects are visible before
 * each assertion.
 */
package ru.solnenex.klee.chat

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.WindowCompat
import androidx.work.WorkManager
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
import org.robolectric.android.controller.ActivityController
import ru.solnenex.klee.KleeTestRunner
import ru.solnenex.klee.PASSWORD
import ru.solnenex.klee.StubBackend
import ru.solnenex.klee.USER
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.waitFor

@RunWith(KleeTestRunner::class)
class ChatTest {
    @get:Rule val backend = StubBackend()

    /**
     * setup() takes the activity through create, start and resume, so the WebView has already
     * loaded its first URL when the controller is returned.
     */
    private fun start(intent: Intent = Intent(backend.app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Returns the URL that a new activity's WebView loaded for an intent built by openPath, so
     * each path rule is checked on a fresh activity.
     */
    private fun open(path: String) = shadowOf(start(MainActivity.openPath(backend.app, path)).get().web).lastLoadedUrl

    private val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val MainActivity.web get() = root.getChildAt(0) as WebView
    /**
     * Reading nextStartedActivity removes it from the shadow's queue, so each access yields the
     * next start or null. A bare read therefore discards a start the test does not care about.
     */
    private val MainActivity.started get() = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * Uses single(), so the lookup throws if the name is missing or overloaded. isAccessible is
     * set so the call works whatever the visibility of the implementation class.
     */
    private fun bridge(web: WebView, method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("KleeApp")
        return bridge.javaClass.declaredMethods.single { it.name == method }
            .apply { isAccessible = true }.invoke(bridge, *args)
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun webLoginLinksDeviceAndSessionOpensRequestedPath() {
        val base = backend.stub.baseUrl
        val chat = start().get()
        // With no stored token, the first start loads the login page and also opens onboarding.
        assertEquals("$base/login", shadowOf(chat.web).lastLoadedUrl)
        assertEquals(OnboardingActivity::class.java.name, chat.started)

        // A real session from the stub goes into the cookie jar. onPageFinished is fired by hand,
        // since the shadow WebView loads nothing. The activity then asks the page for its colour
        // and links the device in the background.
        CookieManager.getInstance().setCookie(base, "klee_session=${backend.stub.login(USER, PASSWORD)}")
        shadowOf(chat.web).webViewClient.onPageFinished(chat.web, "$base/")
        assertTrue(shadowOf(chat.web).lastEvaluatedJavascript.startsWith("KleeApp.setPageColor"))
        waitFor { TokenStore(backend.app).get() != null }
        assertTrue(backend.stub.isTokenValid(TokenStore(backend.app).get()!!))
        waitFor { WorkManager.getInstance(backend.app).getWorkInfosForUniqueWork("klee-todo-sync-now").get().isNotEmpty() }
        waitFor { chat.started == OnboardingActivity::class.java.name }

        // Once linked, a new start loads the base URL itself and opens no onboarding.
        val again = start().get()
        assertEquals(base, shadowOf(again.web).lastLoadedUrl)
        assertNull(again.started)
        assertEquals("$base/space", open("/space"))
        // A protocol-relative path, a full URL to another host and a path without a leading slash
        // each fall back to the base URL instead of being appended.
        for (path in listOf("//evil.example/x", "https://evil.example/", "space")) assertEquals(base, open(path))
    }

    @Test
    fun draftReachesPageOnceAndBridgePaintsAndOpensSetup() {
        val chat = start(MainActivity.openDraft(backend.app, "купить хлеб", true)).get()
        // Discards the onboarding start queued at launch, so later checks see only new starts.
        chat.started
        val draft = JSONObject(bridge(chat.web, "takeDraft") as String)
        assertEquals("купить хлеб", draft.getString("text"))
        assertTrue(draft.getBoolean("send"))
        // The second takeDraft returns null, showing that the draft is handed over once and then
        // consumed.
        assertNull(bridge(chat.web, "takeDraft"))

        val bars = WindowCompat.getInsetsController(chat.window, chat.root)
        // rgb(250, 250, 250) becomes 0xFFFAFAFA on the root background and the status bar. Because
        // the colour is light, the bar icons switch to the light-bars appearance.
        bridge(chat.web, "setPageColor", "rgb(250, 250, 250)")
        assertEquals(0xFFFAFAFA.toInt(), (chat.root.background as ColorDrawable).color)
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
        assertEquals(0xFFFAFAFA.toInt(), chat.window.statusBarColor)
        // The space-separated form rgb(20 20 20) is taken as 0xFF141414. The fully transparent
        // rgba that follows is ignored, so the dark colour stays and light bars are off.
        bridge(chat.web, "setPageColor", "rgb(20 20 20)")
        bridge(chat.web, "setPageColor", "rgba(0, 0, 0, 0)")
        assertEquals(0xFF141414.toInt(), (chat.root.background as ColorDrawable).color)
        assertFalse(bars.isAppearanceLightStatusBars)

        bridge(chat.web, "openSetup")
        assertEquals(OnboardingActivity::class.java.name, chat.started)
    }

    @Test
    fun newPathBackAndExternalLinks() {
        val controller = start()
        val chat = controller.get()
        // newIntent on the running activity loads the new path in the same WebView.
        controller.newIntent(MainActivity.openPath(backend.app, "/space"))
        assertEquals("${backend.stub.baseUrl}/space", shadowOf(chat.web).lastLoadedUrl)

        shadowOf(chat.web).pushEntryToHistory("${backend.stub.baseUrl}/login")
        shadowOf(chat.web).pushEntryToHistory("${backend.stub.baseUrl}/space")
        // The first back press is spent on WebView history (one goBack). The second finishes the
        // activity.
        chat.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(chat.web).goBackInvocations)
        assertFalse(chat.isFinishing)
        chat.onBackPressedDispatcher.onBackPressed()
        assertTrue(chat.isFinishing)

        val client = shadowOf(chat.web).webViewClient
        chat.started
        // A link on the backend origin stays in the WebView: false is returned and nothing starts.
        // An https link elsewhere is handed to an external activity.
        assertFalse(client.navigate(chat.web, "${backend.stub.baseUrl}/todos"))
        assertNull(chat.started)
        assertTrue(client.navigate(chat.web, "https://example.org/a"))
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(chat).nextStartedActivity.data)
    }

    @Test
    fun pageMicAndFilePickerGoThroughTheApp() {
        val chat = start().get()
        val chrome = shadowOf(chat.web).webChromeClient
        var answer = ""
        // Feeds a permission request from the backend origin and records either the granted
        // resources or "deny" in answer.
        fun ask(resource: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(backend.stub.baseUrl)
            override fun getResources() = arrayOf(resource)
            override fun grant(resources: Array<String>) { answer = resources.joinToString() }
            override fun deny() { answer = "deny" }
        })
        // Camera capture is refused. Microphone capture is granted once the app holds
        // RECORD_AUDIO.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertEquals("deny", answer)
        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer)

        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = pick
        }
        // Returning true means the app took the callback. The intent from params.createIntent is
        // started for a result unchanged.
        assertTrue(chrome.onShowFileChooser(chat.web, ValueCallback {}, params))
        assertEquals(pick, shadowOf(chat).nextStartedActivityForResult.intent)
    }

    /**
     * Builds a main-frame GET request with a gesture; the returned boolean says whether the app
     * intercepted the URL.
     */
    private fun WebViewClient.navigate(web: WebView, url: String) =
        shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
}
