/*
 * Runs the assistant overlay session and its voice call. onCreateContentView builds the sheet and
 * its animator, and onHandleAssist stores the text read from the screen. onShow animates the sheet
 * in and calls prepareCall, which starts a LiveCall with a stored token or, if there is none,
 * first tries to link the device through a web session. LiveCall.Listener callbacks update the
 * sheet, run a seconds clock while the call is live, and dismiss the overlay when the call
 * finishes. onHide cancels both jobs, stops the call and clears screenText so the next show starts
 * fresh; onDestroy cancels the coroutine scope for good.
 */
package ru.solnenex.klee.assistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.solnenex.klee.KleeApp
import ru.solnenex.klee.R
import ru.solnenex.klee.auth.DeviceLink
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.chat.hasMicPermission
import ru.solnenex.klee.live.LiveCall
import ru.solnenex.klee.live.LiveState
import ru.solnenex.klee.tools.ToolContext
import ru.solnenex.klee.ui.padForSystemBars
import ru.solnenex.klee.ui.SheetAnimator

/**
 * Сессия Клее как цифрового ассистента: показывает оверлей с [CallSheet]
 * поверх текущего приложения и запускает голосовой звонок.
 */
class KleeSession(context: Context) : VoiceInteractionSession(context), LiveCall.Listener {

    /** Общий [DeviceLink] приложения, берётся через applicationContext. */
    private val deviceLink: DeviceLink
        get() = (context.applicationContext as KleeApp).deviceLink

    /**
     * Main.immediate keeps sheet updates from coroutines on the UI thread. SupervisorJob stops one
     * failing job from cancelling its siblings; the scope itself is only cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var sheet: CallSheet? = null
    private var animator: SheetAnimator? = null
    private var call: LiveCall? = null
    /**
     * startJob is the device-linking coroutine and clockJob is the call timer; onHide cancels both
     * and sets them to null.
     */
    private var startJob: Job? = null
    private var clockJob: Job? = null

    init {
        setTheme(R.style.Theme_Klee_Assistant)
    }

    override fun onCreateContentView(): View {
        val dim = layoutInflater.inflate(R.layout.assistant_overlay, null)

        val callSheet = CallSheet(
            dim,
            { dismiss() },
            { openApp() },
        )

        // В плавающем виде отступы получает весь root, иначе — только панель.
        val target = if (context.resources.getBoolean(R.bool.call_sheet_floating)) {
            dim
        } else {
            callSheet.panel
        }
        // Отступы под системные панели.
        target.padForSystemBars(false)
        // The animator moves only the panel; dismiss waits for its exit animation before calling
        // hide().
        animator = SheetAnimator(callSheet.panel)
        sheet = callSheet

        // A tap on the dimmed area closes the overlay. The panel is made clickable so it consumes
        // its own taps and they never reach this listener.
        dim.setOnClickListener { dismiss() }
        callSheet.panel.isClickable = true

        return dim
    }

    override fun onHandleAssist(state: AssistState) {
        // The result is stored, not passed on; the ToolContext lambda in startCall reads the field
        // whenever it needs it, so the call sees the latest value, which may be null.
        screenText = ScreenTextExtractor.extract(state.assistStructure)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        animator?.enter()
        prepareCall()
    }

    override fun onHide() {
        super.onHide()
        startJob?.cancel(); startJob = null
        clockJob?.cancel(); clockJob = null
        // call is cleared before stop() so that an onFinished fired by stopping returns early at
        // its null check and does not dismiss a second time.
        val c = call
        call = null
        c?.stop()
        sheet?.stop()
        animator?.reset()
        screenText = null
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() = dismiss()

    /** Анимированное закрытие через root-аниматор; без него — мгновенно. */
    internal fun dismiss() {
        val a = animator
        if (a == null) hide() else a.exit { hide() }
    }

    private var screenText: String? = null

    private fun prepareCall() {
        // This guard keeps a repeated onShow from starting a second call or linking job while one
        // is already running.
        if (call != null || startJob?.isActive == true) return
        sheet?.reset()

        if (!context.hasMicPermission()) {
            sheet?.showBlocked(R.string.assistant_need_mic)
            return
        }

        val token = TokenStore(context).get()
        if (token != null) {
            startCall(token)
            return
        }

        // Токена нет: пробуем привязать устройство через web-сессию, если она есть.
        sheet?.showWaiting(R.string.assistant_linking)
        // linkFromWebSession runs only if a web session exists, and the token is read again from
        // TokenStore after a successful link. The outcomes are: a token starts the call; a session
        // without a token shows link failed; no session shows need login.
        startJob = scope.launch {
            val hasSession = deviceLink.hasWebSession()
            val linked = hasSession && deviceLink.linkFromWebSession()
            val key = if (linked) TokenStore(context).get() else null
            when {
                key != null -> startCall(key)
                hasSession -> sheet?.showBlocked(R.string.assistant_link_failed)
                else -> sheet?.showBlocked(R.string.assistant_need_login)
            }
        }
    }

    private fun startCall(token: String) {
        call = LiveCall(context, token, ToolContext(context) { screenText }, this, 24, true).also { it.start() }
    }

    internal fun openApp() {
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        dismiss()
    }

    private fun startClock() {
        // Repeated LISTENING states keep the running clock. secs restarts at 0 only when a new job
        // starts. Example: 0 is shown at once, then 1 after about a second.
        if (clockJob?.isActive == true) return
        clockJob = scope.launch {
            var secs = 0
            while (isActive) {
                sheet?.showClock(secs)
                delay(1_000)
                secs++
            }
        }
    }

    // --- LiveCall.Listener ---

    override fun onState(state: LiveState) {
        sheet?.showState(state)
        if (state == LiveState.LISTENING) startClock()
        // ENDED stops the timer and leaves the last shown time on the sheet.
        if (state == LiveState.ENDED) clockJob?.cancel()
    }
    override fun onMicLevel(level: Float) { sheet?.dots?.setMicLevel(level) }
    override fun onVoiceBands(bands: FloatArray) { sheet?.dots?.setBands(bands) }

    override fun onError(message: String) {
        clockJob?.cancel()
        sheet?.showError(message)
    }

    override fun onFinished() {
        // A null call means onHide already tore the call down, so there is nothing left to
        // dismiss.
        if (call == null) return
        call = null
        dismiss()
    }
}
