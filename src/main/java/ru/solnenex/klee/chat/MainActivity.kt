package ru.solnenex.klee.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.solnenex.klee.R
import ru.solnenex.klee.KleeApp
import ru.solnenex.klee.auth.DeviceLink
import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.onboarding.OnboardingActivity
import ru.solnenex.klee.onboarding.SetupChecks
import ru.solnenex.klee.todos.TodoSyncWorker
import ru.solnenex.klee.ui.padForKeyboard
import ru.solnenex.klee.update.UpdateDecision
import ru.solnenex.klee.update.UpdateRunner

/**
 * Чат Klee — основной экран, WebView веб-интерфейса.
 *
 * Сессия живёт в cookie, их WebView держит сам. Активити только настраивает
 * вьюху (микрофон, файлы, черновики), открывает настройку устройства и
 * связывает веб-сессию с устройством; всё остальное отдаётся в [ChatWebViewClient]
 * и [ChatChromeClient]. Обвязка поверх страницы — [PageChrome].
 */
class MainActivity : ComponentActivity(), ChatChromeClient.Host {

    private lateinit var webView: WebView
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var micCallback: ((Boolean) -> Unit)? = null

    private lateinit var chrome: PageChrome

    /** Черновик в JSON для страницы; [PageChrome] забирает его один раз. */
    private val pendingDraft = AtomicReference<String?>(null)

    /**
     * Result launchers are registered at construction, before the activity is started, as the
     * Activity Result API requires.
     */
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micCallback?.invoke(granted)
        micCallback = null
    }

    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        fileCallback = null
    }

    private val deviceLink: DeviceLink get() = (application as KleeApp).deviceLink

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true            // фронт — SPA
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false  // голосовой ответ играет сам
            settings.textZoom = 100                      // страница рассчитана на размер экрана
            settings.userAgentString += " ${AppConfig.userAgentSuffix}"
            webViewClient = ChatWebViewClient(onPageLoaded = { onPageLoaded() })
            webChromeClient = ChatChromeClient(this@MainActivity)
        }

        val frame = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.klee_bg))
            addView(webView)
        }
        // Отступ под клавиатуру.
        frame.padForKeyboard()

        chrome = PageChrome(
            activity = this,
            root = frame,
            onOpenSetup = { openSetup() },
            takeDraft = { pendingDraft.getAndSet(null) },
        ).also { it.attach(webView) }

        CookieManager.getInstance().setAcceptCookie(true)   // сессия Klee — cookie
        setContentView(frame)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the page history first and closes the chat only at its start.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // On recreation the WebView restores its own history, so neither the start URL nor a draft
        // is applied again.
        if (savedInstanceState == null) {
            takeDraft(intent)
            webView.loadUrl(startUrl())
        } else {
            webView.restoreState(savedInstanceState)
        }
        showOnboardingOnce()
        checkForUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    // Уходя в фон: сохранить cookie и синхронизировать задачи связанного устройства.
    override fun onStop() {
        super.onStop()
        // CookieManager writes cookies to disk lazily; flushing here keeps the session if the
        // process is killed in the background.
        CookieManager.getInstance().flush()   // cookie — на диск
        if (deviceLink.isLinked) TodoSyncWorker.syncNow(this)
    }

    // Новый интент в уже запущенный чат: забрать черновик и перейти по пути из него.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must come before requestedUrl(), which reads the activity's intent rather than this
        // argument.
        setIntent(intent)
        takeDraft(intent)
        requestedUrl()?.let { webView.loadUrl(it) }
    }

    override fun onResume() {
        super.onResume()
        linkDeviceIfNeeded()
    }

    /** С веб-сессией — запрошенный путь или главная; без неё — логин. */
    private fun startUrl(): String = when {
        deviceLink.hasWebSession() -> requestedUrl() ?: AppConfig.baseUrl
        else -> AppConfig.api("/login")
    }

    /**
     * Путь из extra [EXTRA_PATH]. Берётся только путь самого Klee: внешний URL
     * или `//host` сюда не попадут.
     */
    private fun requestedUrl(): String? =
        intent?.getStringExtra(EXTRA_PATH)?.takeIf { it.startsWith("/") && !it.startsWith("//") }
            ?.let { AppConfig.api(it) }

    /** Черновик из интента alias'а [DRAFT_ALIAS] — отдаётся странице через [PageChrome]. */
    private fun takeDraft(intent: Intent?) {
        // Intents from openPath address MainActivity itself, so only the alias carries a draft.
        if (intent == null || intent.component?.className != DRAFT_ALIAS) return
        val text = intent.getStringExtra(EXTRA_DRAFT) ?: return
        if (text.isBlank()) return
        val send = intent.getBooleanExtra(EXTRA_DRAFT_SEND, false)
        // Stored as {"text":…,"send":…}; the takeDraft lambda given to PageChrome clears it with
        // getAndSet(null), so the page gets it once.
        pendingDraft.set(JSONObject().put("text", text).put("send", send).toString())
        intent.removeExtra(EXTRA_DRAFT)   // чтобы черновик не вставился повторно
    }

    // --- загрузка страницы и связывание устройства ---

    private fun onPageLoaded() {
        // Runs on every full load and every SPA history change, so chrome.watch sees each
        // navigation.
        chrome.watch(webView)
        linkDeviceIfNeeded()
    }

    /** Веб-вход → токены устройства. */
    private fun linkDeviceIfNeeded() {
        // Runs on every resume and page load, so linking is retried once the login page yields a
        // web session; a linked device is never relinked here.
        if (deviceLink.isLinked || !deviceLink.hasWebSession()) return
        lifecycleScope.launch {
            if (!deviceLink.linkFromWebSession()) return@launch
            TodoSyncWorker.syncNow(this@MainActivity)
            if (!SetupChecks.allGranted(this@MainActivity)) openSetup()
        }
    }

    // --- настройка устройства и обновления ---

    /** Экран настройки устройства. */
    private fun openSetup() = startActivity(Intent(this, OnboardingActivity::class.java))

    /** Один раз, при первом запуске; дальше настройка открывается из кнопки. */
    private fun showOnboardingOnce() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ONBOARDING_SHOWN, false)) return
        // The flag is written before setup opens, so leaving setup early does not bring it back on
        // the next launch.
        prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, true).apply()
        openSetup()
    }

    private fun checkForUpdate() {
        lifecycleScope.launch {
            val result = UpdateRunner.run(this@MainActivity)
            // The check finishes asynchronously, and no dialog is shown once the activity is
            // finishing.
            if (result.decision == UpdateDecision.REQUIRED && !isFinishing) showUpdateRequired()
        }
    }

    private fun showUpdateRequired() {
        // Not cancelable: the only way out is the button, which opens setup and closes the chat.
        AlertDialog.Builder(this)
            .setTitle(R.string.update_required_title)
            .setMessage(R.string.update_required_text)
            .setCancelable(false)
            .setPositiveButton(R.string.onboarding_title) { _, _ ->
                startActivity(Intent(this, OnboardingActivity::class.java))
                finish()
            }.show()
    }

    // --- ChatChromeClient.Host ---

    override fun requestMicPermission(onResult: (Boolean) -> Unit) {
        // When permission is already granted, the answer comes synchronously without the system
        // dialog.
        if (hasMicPermission()) return onResult(true)
        micCallback = onResult
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    override fun pickFiles(
        params: WebChromeClient.FileChooserParams,
        callback: ValueCallback<Array<Uri>>,
    ) {
        // WebView expects exactly one value per chooser callback, so an earlier unanswered one
        // gets null before it is replaced.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        // If no activity can pick files, the page gets null at once instead of waiting on a
        // callback that never fires.
        runCatching { filePicker.launch(params.createIntent()) }
            .onFailure {
                fileCallback = null
                callback.onReceiveValue(null)
            }
    }

    /**
     * openPath adds NEW_TASK so non-activity contexts can start the chat, and CLEAR_TOP with
     * SINGLE_TOP so a running chat receives onNewIntent instead of a new instance.
     */
    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_DRAFT = "draft"
        private const val EXTRA_DRAFT_SEND = "draft_send"
        private const val DRAFT_ALIAS = "ru.solnenex.klee.chat.DraftChatAlias"
        private const val PREFS = "klee_ui"
        private const val KEY_ONBOARDING_SHOWN = "onboarding_shown"

        /** Открыть чат на странице [path]. */
        fun openPath(context: Context, path: String) =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_PATH, path)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )

        /**
         * Открыть чат со вставленным черновиком. Интент адресован alias'у [DRAFT_ALIAS],
         * по которому [takeDraft] узнаёт черновик.
         */
        fun openDraft(context: Context, text: String, send: Boolean) =
            openPath(context, "/")
                .setComponent(ComponentName(context.packageName, DRAFT_ALIAS))
                .putExtra(EXTRA_DRAFT, text)
                .putExtra(EXTRA_DRAFT_SEND, send)
    }
}
