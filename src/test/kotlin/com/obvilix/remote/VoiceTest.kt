package com.obvilix.remote

import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obvilix.remote.data.PairingQrPayload
import com.obvilix.remote.data.SecureStore
import com.obvilix.remote.net.BridgeClient
import com.obvilix.remote.stubs.MicStandIn
import com.obvilix.remote.voice.SpeakerGate
import com.obvilix.remote.voice.VoiceprintStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class VoiceTest : AppTest() {
    @Test
    fun threeTakesEnrollAndSilenceDoesNotCount() {
        SecureStore(app).save(BridgeClient().pair(PairingQrPayload.parse(bridge.qrJson())))
        launch()
        waitForText("단계 1 / 3")
        // Nothing has been fed yet, so the mic gives only silence; that take is refused as too
        // short and the step stays at 1.
        click("녹음 시작")
        waitForText("너무 짧아요")
        assertTrue(shows("단계 1 / 3"))
        // Three owner takes, one per step; the third leads to the chat with Unpair instead of a
        // fourth step.
        for (take in 0..2) {
            MicStandIn.feed(Voices.owner(take))
            click("녹음 시작")
            if (take < 2) waitForText("단계 ${take + 2} / 3")
        }
        waitForText("Unpair")
        assertTrue(VoiceprintStore(app).isEnrolled())
    }

    @Test
    fun voiceResetReturnsToEnrollmentAndEnrollingAgainListens() {
        savePairedAndEnrolled()
        launch()
        waitForText("Unpair")
        click("Voice")
        waitForText("단계 1 / 3")
        assertFalse(VoiceprintStore(app).isEnrolled())
        idle(1000)
        for (take in 0..2) {
            MicStandIn.feed(Voices.owner(take))
            click("녹음 시작")
            waitForText(if (take < 2) "단계 ${take + 2} / 3" else "Unpair")
        }
        bridge.answerSpeech("헤이 제로스 빌드 돌려줘")
        MicStandIn.feed(Voices.owner(1))
        waitFor("the inline command") { bridge.prompts == listOf("빌드 돌려줘") }
    }

    @Test
    fun ownerVoiceCommandsRunAndOtherVoiceIsRejected() {
        savePairedAndEnrolled()
        // Set before launch, so the first audio the loop hears after the greeting is the owner
        // saying the wake word with a command.
        bridge.answerSpeech("헤이 제로스 빌드 돌려줘")
        MicStandIn.feed(Voices.owner(1))
        val state = viewModel(launch()).state
        // The greeting's end starts the listen loop, which hears the inline command.
        waitFor("the inline command") { bridge.prompts == listOf("빌드 돌려줘") }
        waitFor("the job's end") { state.value.mode == TalkMode.WAKE && !state.value.busy }

        // The wake word alone switches to command mode, where the device recognizer, not the
        // bridge, hears the command.
        bridge.answerSpeech("헤이 제로스")
        MicStandIn.feed(Voices.owner(2))
        waitFor("command mode") { state.value.mode == TalkMode.COMMAND }
        waitFor("the device recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        idle(200)
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals("ko", shadowOf(first).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The mic off and on while the first recognizer listens: its loop ends once it hears.
        compose.onNodeWithContentDescription("mic").performClick()
        compose.onNodeWithContentDescription("mic").performClick()
        waitFor("a new recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== first }
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // A late no-match from the first recognizer must not start yet another recognizer, so the
        // second one stays the latest.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle(1000)
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("테스트 돌려줘"))
        }
        shadowOf(second).triggerOnResults(results)
        waitFor("the recognized command") { bridge.prompts.last() == "테스트 돌려줘" }
        waitFor("the job's end") { state.value.mode == TalkMode.WAKE && !state.value.busy }

        bridge.answerSpeech("헤이 제로스 배포해")
        // Another speaker says the wake word and a command; once every sample is read and two
        // seconds pass, the prompt count must still be 2, so the gate refused that voice.
        MicStandIn.feed(Voices.other())
        waitFor("the other voice heard") { MicStandIn.heardAll() }
        idle(2000)
        assertEquals(2, bridge.prompts.size)

        // With the mic off, owner audio fed afterwards must stay unread and add no prompt.
        compose.onNodeWithContentDescription("mic").performClick()
        waitFor("the mic off") { !state.value.listening && state.value.status == "마이크 꺼짐" }
        idle(1000)
        MicStandIn.feed(Voices.owner(0))
        idle(2000)
        assertFalse(MicStandIn.heardAll())
        assertEquals(2, bridge.prompts.size)
    }

    @Test
    fun routeButtonKeepsSpeakerphoneAndEarpieceSwitches() {
        savePairedAndEnrolled()
        val scenario = launch()
        waitForText("Unpair")
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Forces the earpiece route through the view model; tapping the route button then switches
        // back to the speakerphone.
        viewModel(scenario).setEarpieceRoute()
        waitForText("수화기")
        assertFalse(audio.isSpeakerphoneOn)
        click("수화기")
        waitForText("스피커폰")
        assertTrue(audio.isSpeakerphoneOn)
    }

    @Test
    fun gateRejectsUntilEnrolledAndThresholdIsClamped() {
        val store = VoiceprintStore(app)
        val owner = pcm(Voices.owner(0))
        // Nothing is saved in the store yet, so even the owner's voice is refused.
        assertFalse(SpeakerGate(store).evaluate(owner).accepted)
        // Two clamp cases: three identical takes give 0.78, while a third take of 32,000 zero
        // bytes gives 0.48.
        assertEquals(0.78f, VoiceprintStore.build(List(3) { owner }).threshold, 1e-6f)
        assertEquals(0.48f, VoiceprintStore.build(listOf(owner, owner, ByteArray(32_000))).threshold, 1e-6f)
        store.save(VoiceprintStore.build(List(3) { pcm(Voices.owner(it)) }))
        // A take that was not used for enrollment must pass, and another speaker's voice must
        // fail.
        assertTrue(SpeakerGate(store).evaluate(pcm(Voices.owner(4))).accepted)
        assertFalse(SpeakerGate(store).evaluate(pcm(Voices.other())).accepted)
    }
}
