/*
 * Runs one Korean speech-recognition pass with the platform SpeechRecognizer and suspends until it
 * yields text. The recognizer lives on the main looper. A delayed watchdog, the error callback,
 * the result callback and coroutine cancellation each tear it down, and a once-only finish step
 * resumes the coroutine with the top result or an empty string.
 */
package com.obvilix.remote.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 기기 기본 음성인식 엔진(SpeechRecognizer)으로 한 번 인식하고 결과 텍스트만 사용한다.
 */
object DeviceStt {

    /**
     * @return 인식 텍스트, 타임아웃·오류 시 빈 문자열
     */
    suspend fun listenOnce(
        context: Context,
        promptHint: String? = null,
        timeoutMs: Long = 12_000L
    ): String {
        val app = context.applicationContext
        // Throwing here, rather than returning an empty string, lets callers tell a missing engine
        // from silence or a timeout.
        if (!SpeechRecognizer.isRecognitionAvailable(app)) {
            throw IllegalStateException("device_stt_unavailable")
        }
        return suspendCancellableCoroutine { cont ->
            val main = Handler(Looper.getMainLooper())
            // The recognizer, the watchdog and the listener callbacks all run on the main looper,
            // so the plain finished flag is touched from one thread.
            main.post {
                val sr = SpeechRecognizer.createSpeechRecognizer(app)
                var finished = false
                // Whichever of watchdog, error or results arrives first wins and later calls
                // return at once; the isActive check avoids resuming an already cancelled
                // coroutine.
                fun finish(text: String) {
                    if (finished) return
                    finished = true
                    runCatching {
                        sr.stopListening()
                        sr.cancel()
                        sr.destroy()
                    }
                    if (cont.isActive) cont.resume(text)
                }
                // With the default 12_000 ms, no outcome within 12 seconds resolves to an empty
                // string.
                val watchdog = Runnable { finish("") }
                main.postDelayed(watchdog, timeoutMs)
                sr.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onError(error: Int) {
                        main.removeCallbacks(watchdog)
                        finish("")
                    }
                    override fun onResults(results: Bundle?) {
                        main.removeCallbacks(watchdog)
                        // Only the first of up to three hypotheses is used; a null bundle or empty
                        // list gives an empty string.
                        val text = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()
                            ?.trim()
                            .orEmpty()
                        finish(text)
                    }
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toLanguageTag())
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR")
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                    putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, app.packageName)
                    if (!promptHint.isNullOrBlank()) {
                        putExtra(RecognizerIntent.EXTRA_PROMPT, promptHint)
                    }
                }
                // Cancellation may run on another thread, so teardown is posted to the main
                // looper; finish is skipped because the coroutine is already cancelled.
                cont.invokeOnCancellation {
                    main.removeCallbacks(watchdog)
                    main.post {
                        runCatching {
                            sr.stopListening()
                            sr.cancel()
                            sr.destroy()
                        }
                    }
                }
                // Listening starts only after the listener, watchdog and cancellation handler are
                // installed, so no outcome is missed.
                sr.startListening(intent)
            }
        }
    }
}
