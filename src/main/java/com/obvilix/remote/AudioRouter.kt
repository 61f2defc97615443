/*
 * Switches call audio between speakerphone and earpiece and can restore the last choice. apply
 * stores the route in last, then sets communication mode and the speakerphone flag. route reads
 * the device's live state rather than last, so it reflects changes made elsewhere. reassert
 * replays last and does nothing before the first apply.
 */
package com.obvilix.remote

import android.content.Context
import android.media.AudioManager

/**
 * Routes replies to the speakerphone or the earpiece. Both go through communication mode, where
 * the speakerphone switch decides the output.
 */
class AudioRouter(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var last: SpeakerRoute? = null

    /** EARPIECE only when the device is already in communication mode with the speaker off. */
    val route: SpeakerRoute
        get() = if (audio.mode == AudioManager.MODE_IN_COMMUNICATION && !audio.isSpeakerphoneOn) {
            SpeakerRoute.EARPIECE
        } else {
            SpeakerRoute.SPEAKERPHONE
        }

    @Suppress("DEPRECATION")
    fun apply(route: SpeakerRoute) {
        last = route
        // The mode is set on every call, before the flag, so the speaker flag always acts within
        // communication mode.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = route == SpeakerRoute.SPEAKERPHONE
    }

    fun setSpeakerphone(on: Boolean) = apply(if (on) SpeakerRoute.SPEAKERPHONE else SpeakerRoute.EARPIECE)

    /** Applies the last route again, since recording and recognition may have changed it. */
    fun reassert() {
        last?.let { apply(it) }
    }
}
