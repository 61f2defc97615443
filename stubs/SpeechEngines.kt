// Stand-in for the device's TTS engine and speech recognizer: Robolectric's shadows play both once
// the engine is started (onInit) and a recognition service is registered, as a device's would be.
package com.obvilix.remote.stubs

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

object SpeechEngines {
    /** Registers a Korean-capable recognition service, before the app asks for one. */
    fun install(context: Context) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val service = ComponentName("com.example.speech", "com.example.speech.RecognitionService")
        val pm = shadowOf(context.packageManager)
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The engine finishes starting: what the app asked to speak before this is spoken now. */
    fun startTts() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // A real engine calls onInit by itself once bound; here speech waits until this call.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }
}
