package com.obvilix.remote

import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import com.obvilix.remote.data.SecureStore
import com.obvilix.remote.net.BridgeClient
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class BridgeTest : AppTest() {
    /**
     * Types into the single node that accepts text input; the interaction fails if the screen
     * shows more than one such field.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun pairsFromQrTextAndStaysPairedAfterRestart() {
        // The first scenario is kept so it can be closed; the second launch must open on the
        // profile screen from the saved session alone, without pairing again.
        val first = launch()
        type(bridge.qrJson())
        click("페어링")
        waitForText("보스 음성 프로필")
        assertNotNull(SecureStore(app).load())
        first.close()
        launch()
        waitForText("보스 음성 프로필")
    }

    @Test
    fun malformedQrAndWrongCodeShowErrorsAndStayUnpaired() {
        launch()
        type("not a qr")
        click("페어링")
        waitForText("invalid_qr")
        compose.onNode(hasSetTextAction()).performTextReplacement(
            bridge.qrJson().replace(Regex("\"code\":\"[^\"]+\""), "\"code\":\"wrong\""),
        )
        click("페어링")
        waitForText("bad_code")
        assertNull(SecureStore(app).load())
    }

    @Test
    fun typedCommandRunsAsJobAndReportsProgress() {
        savePairedAndEnrolled()
        val state = viewModel(launch()).state
        waitForText("Unpair")
        type("빌드 돌려줘")
        click("보내기")
        waitForText(XerosPersona.jobDone("xeros-demo"))
        val chat = state.value.messages.map { it.text }
        for (line in listOf(XerosPersona.ackCommand("빌드 돌려줘"), "queued · job-1", XerosPersona.jobStarted("xeros-demo"))) {
            assertTrue(line, line in chat)
        }
        // Only the typed text reaches the bridge, not the persona's acknowledgement.
        assertEquals(listOf("빌드 돌려줘"), bridge.prompts)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        waitFor("the reply spoken") { XerosPersona.jobDone("xeros-demo") in tts.spokenTextList }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
    }

    @Test
    fun failedJobAndStoppedBridgeShowErrors() {
        savePairedAndEnrolled()
        launch()
        waitForText("Unpair")
        bridge.failNextJob("tests_failed")
        type("테스트 돌려줘")
        click("보내기")
        waitForText(XerosPersona.jobFailed("tests_failed"))
        // Once the server is shut down, the next send cannot reach it, and the chat must show the
        // not-connected error.
        bridge.stop()
        type("다시")
        click("보내기")
        waitForText("PC 브리지에 연결되지 않아요")
    }

    @Test
    fun unpairRevokesTokenAndShowsPairing() {
        savePairedAndEnrolled()
        // The session is read before unpairing so its token can be tried again afterwards.
        val session = SecureStore(app).load()!!
        launch()
        waitForText("Unpair")
        click("Unpair")
        waitForText("페어링")
        waitForText(XerosPersona.unpaired())
        assertNull(SecureStore(app).load())
        val refused = runCatching { BridgeClient().submitJob(session, "x") }.exceptionOrNull()
        assertTrue(refused is IOException && refused.message == "unauthorized")
    }
}
