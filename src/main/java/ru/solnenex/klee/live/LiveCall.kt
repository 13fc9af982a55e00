package ru.solnenex.klee.live

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.solnenex.klee.R
import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.tools.DeviceToolRegistry
import ru.solnenex.klee.tools.ToolContext
import ru.solnenex.klee.update.UpdateGate

/**
 * Live-голосовой звонок с сервером. Слушает микрофон, играет входящую
 * Opus-озвучку, запускает device-tools из вызовов и присылает результаты назад.
 * Состояние наружу уходит через [Listener].
 */
class LiveCall(
    context: Context,
    token: String,
    private val toolContext: ToolContext,
    private val listener: Listener,
    spectrumBands: Int,
    /**
     * Режим ассистента; передаётся серверу в адресе подключения.
     */
    assistant: Boolean = false,
) : LiveSocket.Listener {

    interface Listener {
        /** Состояние собеседника (recording / thinking / speaking) или связи (connecting / ended). */
        fun onState(state: LiveState)

        /** Уровень микрофона для виджета пузыря; пока показан SPEAKING — 0. */
        fun onMicLevel(level: Float)

        /** Полосы спектра озвучки для волн на кольце. */
        fun onVoiceBands(bands: FloatArray)

        /** Звонок завершён; виджет убирает бабл. */
        fun onFinished()

        /** Ошибка звонка: показать [message]. */
        fun onError(message: String)
    }

    /**
     * With SupervisorJob, one failing child, such as a tool job, does not cancel the rest of the
     * call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val appContext = context.applicationContext

    private val socket = LiveSocket(
        LiveProtocol.connectUrl(AppConfig.liveWsUrl, 14, DeviceToolRegistry.caps, assistant), token, this,
    )
    private val preReady = PreReadyBuffer(socket::sendAudio)
    private val mic = MicCapture(
        onChunk = preReady::accept,
        onLevel = { level ->
            scope.launch {
                // The mic callback is posted to the main scope to read shownState and finished
                // consistently.
                if (!finished) listener.onMicLevel(if (shownState == LiveState.SPEAKING) 0f else level)
            }
        },
    )
    private val playback = OpusPlayback(
        context = context,
        spectrumBands = spectrumBands,
        onSpectrum = listener::onVoiceBands,
        onIdle = {
            if (hangingUp) finish() else publishState()
        },
    )

    private val toolJobs = mutableMapOf<String, Job>()

    // Состояние меняется только на главном потоке: все колбэки сокета перескакивают в scope.
    private var serverState = LiveState.CONNECTING
    private var shownState: LiveState? = null
    private var hangingUp = false
    private var finished = false

    // Открывался ли сокет: повторный хендшейк только для сетевого отказа до открытия.
    private var opened = false
    private var dialRetries = 0

    fun start() {
        // Пока звонок жив, форс-обновление ждёт.
        UpdateGate.setVoiceActive(true)
        // До Ready пузырь показывает CONNECTING.
        publishState()
        socket.connect()
        // A mic failure only shows an error, and the call continues without it.
        if (!mic.start()) say(R.string.call_error_mic)
    }

    fun stop() {
        if (finished) return
        // Stop is sent before finish() closes the socket.
        socket.send(LiveProtocol.stop())
        finish()
    }

    /**
     * The `.let {}` turns the launched Job into Unit for the listener signature. Every socket
     * callback is re-dispatched onto the main-thread scope, so all state fields are touched from
     * one thread only.
     */
    override fun onEvent(event: LiveEvent) = scope.launch { handle(event) }.let {}

    override fun onAudio(bytes: ByteArray) = scope.launch {
        if (finished) return@launch
        // Реплика пошла — пузырь показывает SPEAKING, если сервер не в RECORDING/THINKING.
        playback.push(bytes); publishState()
    }.let {}

    override fun onOpen() = scope.launch { opened = true }.let {}

    override fun onClosed(failure: LiveSocket.Failure?) = scope.launch {
        if (finished) return@launch

        // Ended has already put ENDED on screen, and finish() follows from drain or timeout, so no
        // error is shown.
        if (hangingUp) return@launch // закрытие во время прощания штатное
        // Сетевой отказ до открытия сокета — повторяем хендшейк с бэкоффом.
        if (failure == LiveSocket.Failure.NETWORK && !opened && dialRetries < RETRY_DELAYS_MS.size) {
            // There are three retries, 500, 1500 and 3000 ms apart, so at most 5 s of backoff.
            // dialRetries is never reset, so these delays are spent once per call.
            val retryDelay = RETRY_DELAYS_MS[dialRetries]
            dialRetries++
            delay(retryDelay)
            // stop() may have finished the call during the delay, so the call is not redialled.
            if (!finished) socket.connect()
            return@launch
        }

        // Иначе показываем ошибку, даём её прочитать и завершаем звонок.
        if (failure != null) {
            say(failureText(failure))
            delay(ERROR_LINGER_MS)
        }
        finish()
    }.let {}

    /** Человекочитаемый текст для категорий неисправимых фейлов. */
    private fun failureText(failure: LiveSocket.Failure): Int = when (failure) {
        LiveSocket.Failure.SESSION -> R.string.call_error_session
        LiveSocket.Failure.SUBSCRIPTION -> R.string.call_error_subscription
        LiveSocket.Failure.DISABLED -> R.string.call_error_disabled
        LiveSocket.Failure.NETWORK -> R.string.call_error_network
    }

    private fun say(messageRes: Int) = listener.onError(appContext.getString(messageRes))

    private fun handle(event: LiveEvent) {
        if (finished) return
        when (event) {
            LiveEvent.Ready -> preReady.release()
            is LiveEvent.State -> onServerState(event.state)
            is LiveEvent.Subtitle, LiveEvent.ReplyEnd -> {} // сабтайтлы пока не показываем
            LiveEvent.BargeIn -> {
                // Юзер перебил: глушим играющую реплику и обновляем статус.
                playback.flush(); publishState()
            }
            LiveEvent.Ended -> hangUpAfterPlayback()
            is LiveEvent.Error -> say(R.string.call_error_generic)
            is LiveEvent.DeviceCall -> runTool(event)
            is LiveEvent.DeviceCancel -> toolJobs.remove(event.id)?.cancel()
        }
    }

    /**
     * Состояние собеседника с нашими правилами наружу. RECORDING/THINKING сбрасывают
     * хвост прошлой реплики в плейбеке.
     */
    private fun onServerState(state: LiveState) {
        if (hangingUp) return
        // Flushing first means publishState sees playback idle and shows the server state.
        if (state == LiveState.RECORDING || state == LiveState.THINKING) playback.flush()
        serverState = state
        publishState()
    }

    /**
     * Пузырь показывает SPEAKING, пока в плейбеке что-то играет и сервер
     * не в RECORDING/THINKING; иначе — состояние сервера.
     */
    private fun publishState() {
        if (finished || hangingUp) return // после hangUp уже показан ENDED
        val live = serverState == LiveState.RECORDING || serverState == LiveState.THINKING
        val state = if (playback.busy && !live) LiveState.SPEAKING else serverState
        if (state != shownState) {
            shownState = state
            listener.onState(state)
        }
    }

    private fun runTool(call: LiveEvent.DeviceCall) {
        // Removing the entry before sending means a later DeviceCancel for the same id finds
        // nothing. Cancelling earlier stops the job, so no result is sent if execute is
        // cancellable.
        toolJobs[call.id] = scope.launch {
            val result = DeviceToolRegistry.execute(call.name, call.args, toolContext)
            toolJobs.remove(call.id)
            socket.send(LiveProtocol.deviceResult(call.id, result.ok, result.text))
        }
    }

    private fun hangUpAfterPlayback() {
        hangingUp = true
        mic.muted = true
        // Сразу показываем ENDED, но озвучку дослушиваем до конца.
        listener.onState(LiveState.ENDED)
        // If nothing is playing, there is nothing to wait for, so the call ends right away.
        if (!playback.busy) {
            finish()
            return
        }
        // Страховка: если плейбек не доиграл за HANGUP_TIMEOUT_MS, завершаем сами.
        scope.launch { delay(HANGUP_TIMEOUT_MS); finish() }
    }

    /**
     * finish() is guarded by finished, so drain, timeout, close and stop can all reach it safely.
     * scope.cancel() is last, so onFinished is delivered first. Cancelling the scope also drops
     * pending tool jobs and the hangup timer.
     */
    private fun finish() {
        if (finished) return
        finished = true
        mic.stop()
        playback.release()
        socket.close()
        // Звонок окончен — форс-обновление больше не ждёт.
        UpdateGate.setVoiceActive(false)
        listener.onFinished()
        scope.cancel()
    }

    private companion object {
        /** Сколько ждать конца озвучки после Ended. */
        const val HANGUP_TIMEOUT_MS = 15_000L
        const val ERROR_LINGER_MS = 4_000L

        /**
         * Задержки повторных хендшейков после сетевого отказа до открытия сокета.
         */
        val RETRY_DELAYS_MS = longArrayOf(500L, 1_500L, 3_000L)
    }
}
