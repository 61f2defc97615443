/*
 * Wraps TextToSpeech with a queue for text requested before initialization finishes, and with
 * per-utterance completion callbacks. The init callback sets ready or failed, then replays pending
 * through speak, so queued items take the normal path. Each spoken utterance gets an id that maps
 * to its onDone in a concurrent map, and the progress listener removes and runs that callback on
 * done, error or stop. Before each utterance the router's last route is reasserted and the
 * voice-call stream is requested.
 */
package com.obvilix.remote

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Speaks replies in Korean on the device TTS, on the router's route (the voice-call stream, which
 * follows the speakerphone switch).
 */
class XerosVoice(context: Context, private val router: AudioRouter) {
    private var ready = false
    private var failed = false
    /**
     * Ids run xeros-0, xeros-1 and so on in call order; the counter is never reset.
     */
    private var nextId = 0
    /** Text asked for before the engine is ready; spoken once it is. */
    private val pending = mutableListOf<Pair<String, (() -> Unit)?>>()
    /**
     * Concurrent because utterance callbacks may arrive on another thread than the one calling
     * speak.
     */
    private val onDone = ConcurrentHashMap<String, () -> Unit>()

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Locale.KOREAN
            ready = true
        } else {
            failed = true
        }
        // The list is copied and cleared first, so each item replays once; with ready or failed
        // now set, speak no longer queues.
        pending.toList().also { pending.clear() }.forEach { (text, done) -> speak(text, done) }
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) = finish(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = finish(utteranceId)
            override fun onError(utteranceId: String, errorCode: Int) = finish(utteranceId)
            override fun onStop(utteranceId: String, interrupted: Boolean) = finish(utteranceId)
        })
    }

    /** onDone runs once when the utterance ends or fails, or at once when the engine could not start. */
    fun speak(text: String, onDone: (() -> Unit)? = null) {
        if (failed) {
            onDone?.invoke()
            return
        }
        if (!ready) {
            pending += text to onDone
            return
        }
        val id = "xeros-${nextId++}"
        onDone?.let { this.onDone[id] = it }
        router.reassert()
        val params = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL) }
        // A rejected speak call goes through finish at once, so onDone still fires.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params, id) != TextToSpeech.SUCCESS) finish(id)
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }

    private fun finish(utteranceId: String) {
        // Removing before invoking makes a second event for the same id, such as onStop after
        // onError, a no-op.
        onDone.remove(utteranceId)?.invoke()
    }
}
