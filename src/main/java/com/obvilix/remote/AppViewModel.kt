/*
 * This view model runs a voice remote for a paired PC bridge. It loads the stored pairing session
 * and voiceprint, publishes one UiState flow, and moves between WAKE, COMMAND and WORKING modes.
 * Recorded clips pass through SpeakerGate, then bridge speech-to-text, then a wake-phrase check
 * before commands reach client.submitJob. Bridge events then feed chat messages, speech and
 * notifications back into the state. The listen loop is governed by listenLoopActive, autoListen
 * and listenLoopGeneration, and spoken replies restart it through callbacks posted to the main
 * handler.
 */
package com.obvilix.remote

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obvilix.remote.data.PairingQrPayload
import com.obvilix.remote.data.PairingSession
import com.obvilix.remote.data.SecureStore
import com.obvilix.remote.net.BridgeClient
import com.obvilix.remote.update.ApkInstaller
import com.obvilix.remote.update.AppUpdateChecker
import com.obvilix.remote.voice.DeviceStt
import com.obvilix.remote.voice.SpeakerGate
import com.obvilix.remote.voice.UtteranceRecorder
import com.obvilix.remote.voice.VoiceprintStore
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Xeros.
 * 대기: "헤이! 제로스!" (SpeakerGate로 등록된 목소리만) → 기기 STT로 명령 → 브리지 전송 + TTS.
 */
class AppViewModel(
    app: Application,
    private val store: SecureStore = SecureStore(app),
    private val client: BridgeClient = BridgeClient(),
    private val voiceprintStore: VoiceprintStore = VoiceprintStore(app),
) : AndroidViewModel(app) {
    /**
     * Keeps the earpiece only when the router already reports EARPIECE and forces speakerphone for
     * any other route, so XerosVoice below is built on a router whose route is already applied.
     */
    private val audioRouter = AudioRouter(app).also { router ->
        if (router.route != SpeakerRoute.EARPIECE) {
            router.apply(SpeakerRoute.SPEAKERPHONE)
        } else {
            router.apply(SpeakerRoute.EARPIECE)
        }
    }
    private val voice = XerosVoice(app, audioRouter)
    private val gate = SpeakerGate(voiceprintStore)
    private val recorder = UtteranceRecorder()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts true, so the first spoken greeting can hand straight off to the listen loop.
     * stopListenLoop clears it, and later speak callbacks then do not restart listening until a new
     * pairing or enrollment sets it again.
     */
    private var autoListen = true
    /**
     * True from startListenLoop until stopListenLoop or until the loop exits on its own, and it
     * stops a second loop from being launched while one runs.
     */
    private var listenLoopActive = false
    /** Bumped by each startListenLoop, so a loop left from an earlier start exits at its next check. */
    private var listenLoopGeneration = 0
    /**
     * Raw PCM clips gathered across recordEnrollmentSample calls, and its size is the current
     * enrollment step. It is cleared on completion or reset but not on a failed recording, so
     * earlier clips survive a retry.
     */
    private val enrollClips = mutableListOf<ByteArray>()

    /**
     * Assigned in init rather than inline because the initial value depends on the stored session
     * and enrollment read there.
     */
    private val _state: MutableStateFlow<UiState>
    val state: StateFlow<UiState>

    init {
        val enrolled = voiceprintStore.isEnrolled()
        val session = store.load()
        // Status and greeting are chosen in the same order, so a missing session outranks a
        // missing voiceprint. With neither present, the status is the pairing prompt and the
        // greeting is XerosPersona.greeting().
        val initial = UiState(
            session = session,
            voiceEnrolled = enrolled,
            mode = TalkMode.WAKE,
            speakerRoute = audioRouter.route,
            status = when {
                session == null -> "페어링 필요"
                !enrolled -> "음성 등록 필요"
                else -> "웨이크 대기 — \"헤이! 제로스!\""
            },
            messages = listOf(
                ChatMessage(
                    role = ChatRole.XEROS,
                    text = when {
                        session == null -> XerosPersona.greeting()
                        !enrolled -> XerosPersona.needEnroll()
                        else -> XerosPersona.paired()
                    },
                ),
            ),
        )
        _state = MutableStateFlow(initial)
        state = _state

        // Only a session that is both paired and enrolled connects events and speaks on start. The
        // speech callback restarts listening on the main thread only if autoListen is still set by
        // then.
        if (session != null && enrolled) {
            connectWs(session)
            voice.speak(XerosPersona.paired()) { if (autoListen) mainHandler.post { startListenLoop() } }
        }
        checkForUpdate()
    }

    fun checkForUpdate() {
        // Stores the result only when one exists and reports an update, and it never clears an
        // info value already shown.
        viewModelScope.launch {
            val info = AppUpdateChecker.check()
            if (info != null && info.updateAvailable) {
                _state.update { it.copy(updateInfo = info) }
            }
        }
    }

    fun dismissUpdate() {
        _state.update { it.copy(updateInfo = null) }
    }

    fun downloadUpdate() {
        // Returns silently when there is no pending update or its URL is blank.
        val info = _state.value.updateInfo ?: return
        if (info.apkUrl.isBlank()) return
        val installer = ApkInstaller(getApplication())
        // updateInfo is cleared before the download starts, so the prompt disappears while busy is
        // set.
        _state.update { it.copy(busy = true, status = "업데이트 다운로드 중…", updateInfo = null) }
        pushXeros("업데이트 받는 중이에요. 끝나면 설치 화면이 뜹니다.")
        viewModelScope.launch {
            runCatching { installer.downloadAndInstall(info.apkUrl) }
                .onFailure { fail -> _state.update { it.copy(error = fail.message) } }
            // Runs after both success and failure, so busy never stays set once the download
            // attempt ends.
            _state.update { it.copy(busy = false) }
        }
    }

    fun onPromptChange(text: String) {
        // Typing clears any error shown.
        _state.update { it.copy(promptText = text, error = null) }
    }

    fun pairFromQrJson(raw: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // Parsing, pairing on IO, saving and connecting the event stream share one
            // runCatching, so a failure at any step lands in error with "pair_failed" as the
            // fallback text.
            runCatching {
                val payload = PairingQrPayload.parse(raw)
                val session = withContext(Dispatchers.IO) { client.pair(payload) }
                store.save(session)
                connectWs(session)
                val enrolled = voiceprintStore.isEnrolled()
                pushXeros(if (enrolled) XerosPersona.paired() else XerosPersona.needEnroll())
                _state.update {
                    it.copy(
                        session = session,
                        busy = false,
                        voiceEnrolled = enrolled,
                        mode = TalkMode.WAKE,
                        status = if (enrolled) "웨이크 대기 — \"헤이! 제로스!\"" else "음성 등록 필요",
                    )
                }
                if (enrolled) {
                    // Set again here because an earlier unpair or stop may have cleared it, which
                    // would keep the speech callback from starting the loop.
                    autoListen = true
                    voice.speak(XerosPersona.paired()) { if (autoListen) mainHandler.post { startListenLoop() } }
                } else {
                    voice.speak(XerosPersona.needEnroll())
                }
            }.onFailure { fail ->
                _state.update { it.copy(busy = false, error = fail.message ?: "pair_failed") }
            }
        }
    }

    fun unpair() {
        // Captured before launching, so the bridge is unpaired with the session current at call
        // time.
        val session = _state.value.session
        viewModelScope.launch {
            stopListenLoop()
            if (session != null) {
                // A failed bridge unpair is ignored, and the local session is cleared regardless.
                // voiceEnrolled is kept, so re-pairing can go straight to listening.
                runCatching { withContext(Dispatchers.IO) { client.unpair(session) } }
            }
            client.closeEvents()
            store.clear()
            pushXeros(XerosPersona.unpaired())
            _state.update {
                it.copy(session = null, listening = false, status = "페어링 해제됨")
            }
        }
    }

    fun resetVoiceprint() {
        // Stops the loop first so it exits at its next check instead of running against a
        // voiceprint that is being removed.
        stopListenLoop()
        voiceprintStore.clear()
        enrollClips.clear()
        _state.update {
            it.copy(
                voiceEnrolled = false,
                enrollStep = 0,
                enrollPrompt = ENROLL_PROMPTS[0],
                status = "음성 등록 필요",
                error = null,
            )
        }
        pushXeros(XerosPersona.needEnroll())
    }

    fun recordEnrollmentSample() {
        // Refuses while busy or listening, so two recordings never overlap or mix their clips.
        if (_state.value.busy || _state.value.listening) return
        viewModelScope.launch {
            _state.update { it.copy(micLevel = 0f, listening = true, error = null, busy = true) }
            runCatching {
                val captured = withContext(Dispatchers.IO) { recorder.record() }
                enrollClips.add(captured.pcm16le)
                // With three prompts, for example, the first clip gives step 1 and shows "등록 1/3".
                // The third clip reaches the prompt count, and the voiceprint is built from all
                // clips using the last clip's sample rate.
                if (enrollClips.size >= ENROLL_PROMPTS.size) {
                    val print = VoiceprintStore.build(enrollClips, captured.sampleRate)
                    voiceprintStore.save(print)
                    enrollClips.clear()
                    pushXeros(XerosPersona.enrollDone())
                    _state.update {
                        it.copy(
                            voiceEnrolled = true,
                            enrollStep = 0,
                            listening = false,
                            busy = false,
                            status = "웨이크 대기 — \"헤이! 제로스!\"",
                        )
                    }
                    autoListen = true
                    voice.speak(XerosPersona.enrollDone()) { if (autoListen) mainHandler.post { startListenLoop() } }
                    // Skips the step update below, where ENROLL_PROMPTS[step] would index one past
                    // the last prompt.
                    return@runCatching
                }
                val step = enrollClips.size
                _state.update {
                    it.copy(
                        listening = false,
                        busy = false,
                        enrollStep = step,
                        enrollPrompt = ENROLL_PROMPTS[step],
                        status = "등록 $step/${ENROLL_PROMPTS.size}",
                    )
                }
            }.onFailure { fail ->
                val msg = when (fail.message) {
                    "too_short" -> "너무 짧아요. 다시 또렷하게 말씀해 주세요."
                    else -> fail.message ?: "녹음 실패"
                }
                // The clip that failed was never added, so the step stays where it was and the
                // same prompt is recorded again.
                _state.update { it.copy(listening = false, busy = false, error = msg) }
            }
        }
    }

    fun sendPrompt() {
        // acceptCommand copies the command into promptText, so the box is not emptied after
        // sending.
        val command = _state.value.promptText.trim()
        if (command.isEmpty()) return
        if (_state.value.session == null) {
            pushXeros(XerosPersona.needPairing())
            return
        }
        pushBoss(command)
        acceptCommand(command)
    }

    fun toggleListen() {
        // Either flag counts as on. Stopping only clears flags, so the running loop exits at its
        // next condition check.
        if (listenLoopActive || _state.value.listening) {
            stopListenLoop()
            _state.update { it.copy(status = "마이크 꺼짐") }
        } else {
            autoListen = true
            startListenLoop()
        }
    }

    fun toggleSpeakerRoute() {
        // Sets speakerphone on every call rather than flipping, and setEarpieceRoute is the only
        // way back to the earpiece.
        audioRouter.setSpeakerphone(true)
        _state.update { it.copy(speakerRoute = SpeakerRoute.SPEAKERPHONE, status = "출력: 스피커폰 (고정)") }
        voice.speak("스피커폰이요.")
    }

    fun setEarpieceRoute() {
        audioRouter.setSpeakerphone(false)
        _state.update { it.copy(speakerRoute = SpeakerRoute.EARPIECE, status = "출력: 수화기") }
        voice.speak("수화기요.")
    }

    private fun startListenLoop() {
        val st = _state.value
        // Listening needs both a session and a voiceprint, and a call without them is dropped
        // silently.
        if (st.session == null || !st.voiceEnrolled) return
        if (listenLoopActive) return
        listenLoopActive = true
        autoListen = true
        // Re-applies the route stored in state before the microphone opens.
        audioRouter.apply(_state.value.speakerRoute)
        _state.update { it.copy(status = XerosPersona.listenHint()) }
        // Example: stop then start while the old loop is still blocked in record().
        // listenLoopActive becomes true again, but the generation moves from 1 to 2, so the old
        // loop exits when record() returns.
        val generation = ++listenLoopGeneration
        viewModelScope.launch { listenLoop(generation) }
    }

    private fun stopListenLoop() {
        // The generation is not bumped here, so the loop ends through the cleared flags instead.
        autoListen = false
        listenLoopActive = false
        _state.update { it.copy(listening = false) }
    }

    private suspend fun listenLoop(generation: Int) {
        while (generation == listenLoopGeneration && listenLoopActive && autoListen && _state.value.session != null && _state.value.voiceEnrolled) {
            // Only busy-while-WORKING pauses recording, polling every 800 ms. WORKING with busy
            // cleared, after a successful submit, still records through the wake path.
            if (_state.value.busy && _state.value.mode == TalkMode.WORKING) {
                delay(800)
                continue
            }
            try {
                val mode = _state.value.mode
                // COMMAND mode uses the device recognizer instead of the recorder and gate, so no
                // speaker check applies to the command itself.
                if (mode == TalkMode.COMMAND) {
                    _state.update { it.copy(listening = true, status = "말씀하세요", error = null) }
                    audioRouter.reassert()
                    val command = try {
                        DeviceStt.listenOnce(getApplication(), "말씀하세요")
                    } finally {
                        audioRouter.reassert()
                        delay(180)
                        audioRouter.reassert()
                    }
                    _state.update { it.copy(listening = false) }
                    audioRouter.reassert()
                    // Mode stays COMMAND, so the next iteration listens for the command again.
                    if (command.isBlank()) {
                        pushXeros(XerosPersona.emptyCommand())
                        voice.speak(XerosPersona.emptyCommand())
                        continue
                    }
                    pushBoss(command)
                    val stripped = if (XerosPersona.containsWake(command)) XerosPersona.stripWake(command) else command
                    // A command with fewer than two characters left after removing the wake phrase
                    // is treated as empty.
                    if (stripped.length < 2) {
                        pushXeros(XerosPersona.emptyCommand())
                        voice.speak(XerosPersona.emptyCommand())
                        continue
                    }
                    // acceptCommand switches to WORKING, so the next iteration leaves COMMAND
                    // mode.
                    acceptCommand(stripped)
                    continue
                }

                _state.update {
                    it.copy(
                        listening = true,
                        error = null,
                        status = when (it.mode) {
                            TalkMode.WAKE -> "보스 음성 대기 (웨이크)"
                            TalkMode.WORKING -> "작업 중"
                            else -> "대기"
                        },
                    )
                }
                // Outside COMMAND mode, every pass records one clip and scores it against the
                // enrolled voiceprint.
                val captured = withContext(Dispatchers.IO) { recorder.record() }
                _state.update { it.copy(listening = false) }
                audioRouter.reassert()

                val decision = gate.evaluate(captured.pcm16le, captured.sampleRate)
                if (!decision.accepted) {
                    // 경계 구간 점수일 때만 거절 기록을 남김
                    if (decision.speakerScore in 0.15f..0.42f) {
                        // The score is printed to two decimals, e.g. 0.3 appears as speaker=0.30.
                        pushSystem("거절 · speaker=${"%.2f".format(decision.speakerScore)}")
                    }
                    continue
                }
                // Outside WAKE mode, only clips the gate itself flags as a wake get past here. In
                // WAKE mode, unflagged clips still go on to transcription, where the phrase may be
                // found in text.
                if (!decision.isWake && _state.value.mode != TalkMode.WAKE) {
                    continue
                }

                // Returns "" on any transcription failure, and the wake check below then drops the
                // clip unless the gate flagged a wake.
                val heard = transcribeFlexible(captured.pcm16le, captured.sampleRate)
                val woke = XerosPersona.containsWake(heard) || decision.isWake
                // In non-WAKE modes, reaching this point already means decision.isWake is true, so
                // only WAKE mode can drop a clip here.
                if (!woke && _state.value.mode == TalkMode.WAKE) continue

                // A blank transcript, possible only when the gate flagged a wake, is shown as the
                // wake phrase itself.
                pushBoss(heard.ifBlank { "헤이! 제로스!" })
                val ack = XerosPersona.ackWake()
                pushXeros(ack)
                val afterWake = XerosPersona.stripWake(heard)
                // Four or more characters after the wake phrase count as a command in the same
                // utterance. The loop waits until the acknowledgement finishes speaking, then
                // sends it.
                if (afterWake.length >= 4) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        voice.speak(ack) { if (cont.isActive) cont.resume(Unit) }
                    }
                    acceptCommand(afterWake)
                } else {
                    // A bare wake moves to COMMAND mode and suspends until the prompt has been
                    // spoken, so the next iteration's device recognizer opens only after it.
                    _state.update { it.copy(mode = TalkMode.COMMAND, status = "지시 대기 중, 보스") }
                    suspendCancellableCoroutine<Unit> { cont ->
                        voice.speak("$ack ${XerosPersona.askCommand()}") {
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                }
            } catch (fail: Throwable) {
                _state.update { it.copy(listening = false) }
                // "too_short" simply retries. An unavailable recognizer waits 1500 ms plus the
                // shared 350 ms, so COMMAND mode retries about every 1.85 s.
                when (fail.message) {
                    "too_short" -> Unit
                    "device_stt_unavailable" -> {
                        pushXeros("이 폰에서 음성 인식을 쓸 수 없습니다, 보스. 구글 음성 서비스를 확인해 주세요.")
                        _state.update { it.copy(error = fail.message) }
                        delay(1500)
                    }
                    "mic_init_failed" -> {
                        _state.update { it.copy(error = "마이크 초기화 실패", status = "마이크 오류") }
                        // A failed microphone init switches to COMMAND, so later passes use the
                        // device recognizer instead of the recorder.
                        _state.update { it.copy(mode = TalkMode.COMMAND) }
                    }
                    else -> {
                        // Any other message mentioning "stt" or "whisper" also falls back to
                        // COMMAND mode, with the error cleared.
                        if (fail.message?.contains("stt") == true || fail.message?.contains("whisper") == true) {
                            _state.update { it.copy(error = null, mode = TalkMode.COMMAND) }
                        }
                    }
                }
                delay(350)
            }
        }
        // Reset on exit so startListenLoop can launch a fresh loop later, unless a newer loop runs.
        if (generation == listenLoopGeneration) {
            listenLoopActive = false
            _state.update { it.copy(listening = false) }
        }
    }

    private suspend fun transcribeFlexible(pcm: ByteArray, sampleRate: Int): String {
        // Without a session there is nothing to transcribe with, so this returns "" without
        // calling the bridge.
        val session = _state.value.session ?: return ""
        val wav = UtteranceRecorder.pcmToWav(pcm, sampleRate)
        // An exception, null or blank result all collapse to "", so callers only need to check for
        // blank.
        return runCatching { withContext(Dispatchers.IO) { client.speechToText(session, wav) } }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            .orEmpty()
    }

    private fun acceptCommand(command: String) {
        val session = _state.value.session
        if (session == null) {
            pushXeros(XerosPersona.needPairing())
            return
        }
        val ack = XerosPersona.ackCommand(command)
        pushXeros(ack)
        // busy plus WORKING makes the listen loop pause before the submit runs. On success busy
        // clears but WORKING stays until a completed or failed event arrives.
        _state.update {
            it.copy(busy = true, promptText = command, mode = TalkMode.WORKING, status = "작업 전송 중…")
        }
        voice.speak(ack)

        viewModelScope.launch {
            runCatching {
                val jobId = withContext(Dispatchers.IO) { client.submitJob(session, command) }
                pushSystem("queued · $jobId")
                pushXeros(XerosPersona.working())
                _state.update { it.copy(busy = false, status = "작업 진행 중") }
            }.onFailure { fail ->
                audioRouter.reassert()
                val msg = friendlyBridgeError(fail)
                _state.update {
                    // A failed submit returns to WAKE at once, since no job event will follow.
                    it.copy(busy = false, status = "웨이크 대기", error = msg, mode = TalkMode.WAKE)
                }
                pushXeros(XerosPersona.jobFailed(msg))
                voice.speak(XerosPersona.jobFailed(msg))
            }
        }
    }

    private fun friendlyBridgeError(fail: Throwable): String {
        val msg = fail.message.orEmpty()
        // Matching ignores case and checks connection and timeout text before certificate text.
        // "Timed out" needs its own check because "timeout" is not a substring of it. Anything
        // else is cut to 160 characters, with a fallback when blank.
        return when {
            msg.contains("failed to connect", true) ||
                msg.contains("timeout", true) ||
                msg.contains("Timed out", true) ->
                "PC 브리지에 연결되지 않아요. PC에서 npm start가 켜져 있는지, 방화벽 8787 허용, Tailscale 연결을 확인한 뒤 다시 페어링해 주세요."
            msg.contains("cert", true) ->
                "보안 인증서 문제가 있어요. 앱에서 연결 해제 후 QR로 다시 페어링해 주세요."
            else -> msg.take(160).ifBlank { "알 수 없는 오류" }
        }
    }

    private fun pushBoss(text: String) {
        _state.update {
            // Keeps only the newest 100 messages, so the 101st drops the oldest. The same cap
            // applies in pushXeros and pushSystem.
            it.copy(messages = (it.messages + ChatMessage(role = ChatRole.BOSS, text = text)).takeLast(100))
        }
    }

    private fun pushXeros(text: String) {
        _state.update {
            it.copy(messages = (it.messages + ChatMessage(role = ChatRole.XEROS, text = text)).takeLast(100))
        }
    }

    private fun pushSystem(text: String) {
        _state.update {
            it.copy(
                messages = (it.messages + ChatMessage(role = ChatRole.SYSTEM, text = text)).takeLast(100),
                logs = (it.logs + text).takeLast(200),
            )
        }
    }

    private fun connectWs(session: PairingSession) {
        // Both callbacks hop into viewModelScope, so events and errors from the client update
        // state on that scope rather than on the client's thread.
        client.connectEvents(
            session = session,
            onEvent = { obj -> viewModelScope.launch { handleEvent(obj) } },
            onError = { t -> viewModelScope.launch { pushSystem("events_error: $t") } },
        )
    }

    private fun handleEvent(obj: JSONObject) {
        // Dispatches on "type". A missing or unknown type yields no branch and is ignored.
        when (obj.optString("type")) {
            "queued" -> pushSystem("대기열 등록")
            "started" -> {
                val project = obj.optString("project")
                val msg = XerosPersona.jobStarted(project)
                pushXeros(msg)
                voice.speak(msg)
                _state.update { it.copy(mode = TalkMode.WORKING, status = "작업 중 · $project") }
            }
            "log" -> obj.optString("message").takeIf { it.isNotBlank() }?.let { pushSystem(it.take(240)) }
            "tool" -> {
                val raw = obj.optJSONObject("raw")
                pushSystem("도구: ${raw?.optString("name")} ${raw?.optString("path")}")
            }
            "completed" -> {
                val project = obj.optString("project")
                val msg = XerosPersona.jobDone(project)
                pushXeros(msg)
                voice.speak(msg)
                WorkNotifier.notify(getApplication(), "Xeros", msg)
                // Completion clears busy and returns to WAKE, so the loop resumes transcribing
                // every accepted clip. Events never restart a stopped loop.
                _state.update { it.copy(busy = false, mode = TalkMode.WAKE, status = "웨이크 대기 — \"헤이! 제로스!\"") }
            }
            "failed" -> {
                val err = obj.optString("error")
                val msg = XerosPersona.jobFailed(err)
                pushXeros(msg)
                voice.speak(msg)
                WorkNotifier.notify(getApplication(), "Xeros", msg)
                _state.update { it.copy(busy = false, mode = TalkMode.WAKE, status = "웨이크 대기", error = err) }
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the application context, so the store, bridge client and
         * voiceprint store come from the constructor defaults.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(context.applicationContext as Application) as T
            }
    }

    override fun onCleared() {
        // Clears the loop flags, then drops any startListenLoop still queued on the main handler,
        // so no loop starts after teardown. TTS and the event stream are closed last.
        stopListenLoop()
        mainHandler.removeCallbacksAndMessages(null)
        voice.shutdown()
        client.closeEvents()
        super.onCleared()
    }
}
