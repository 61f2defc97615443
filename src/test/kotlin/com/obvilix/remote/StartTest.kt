/*
 * Checks which screen a launch opens: with nothing saved, the pairing screen with the greeting,
 * and with a saved session and voiceprint, the chat with Unpair.
 */
package com.obvilix.remote

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun unpairedShowsPairingWithGreeting() {
        launch()
        waitForText(XerosPersona.greeting())
        waitForText("페어링")
    }

    @Test
    fun savedSessionAndVoiceprintShowChat() {
        savePairedAndEnrolled()
        launch()
        waitForText("Unpair")
        waitForText(XerosPersona.paired())
    }
}
