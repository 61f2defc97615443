/*
 * Hosts the whole UI in one Compose tree driven by AppViewModel's state flow. Each state emission
 * recomposes and picks exactly one screen: pairing while no session exists, voice enrollment once
 * paired but not enrolled, and chat after that. User actions go back to the view model through
 * method references, and an update dialog overlays whichever screen is showing when the state
 * carries update info.
 */
package com.obvilix.remote

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.obvilix.remote.ui.AgentShell
import com.obvilix.remote.ui.ChatScreen
import com.obvilix.remote.ui.EnrollmentScreen
import com.obvilix.remote.ui.PairingScreen
import com.obvilix.remote.ui.UpdateDialog
import com.obvilix.remote.ui.theme.XerosTheme

class MainActivity : ComponentActivity() {
    /**
     * The view model is created through AppViewModel.factory and kept across configuration changes
     * by the viewModels delegate.
     */
    private val vm: AppViewModel by viewModels { AppViewModel.factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked once per launch, on API 33+, so finished and failed jobs can be notified.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1 is not checked anywhere, since this activity overrides no
            // permission-result callback.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            val state by vm.state.collectAsState()
            XerosTheme {
                AgentShell(state.appVersionLabel) {
                    // Branch order matters: a missing session wins, so an unpaired device never
                    // shows enrollment, whatever voiceEnrolled says.
                    when {
                        state.session == null -> PairingScreen(state, onPair = vm::pairFromQrJson)
                        // totalSteps comes from ENROLL_PROMPTS, so adding a prompt lengthens
                        // enrollment with no change here.
                        !state.voiceEnrolled -> EnrollmentScreen(
                            stepIndex = state.enrollStep,
                            totalSteps = ENROLL_PROMPTS.size,
                            prompt = state.enrollPrompt,
                            recording = state.listening,
                            level = state.micLevel,
                            error = state.error,
                            onRecord = vm::recordEnrollmentSample,
                        )
                        else -> ChatScreen(
                            state = state,
                            onPromptChange = vm::onPromptChange,
                            onToggleListen = vm::toggleListen,
                            onSend = vm::sendPrompt,
                            onUnpair = vm::unpair,
                            onResetVoice = vm::resetVoiceprint,
                            onToggleSpeaker = vm::toggleSpeakerRoute,
                        )
                    }
                    // Placed after the when, so the dialog draws over any of the three screens.
                    state.updateInfo?.let {
                        UpdateDialog(it, onDismiss = vm::dismissUpdate, onDownload = vm::downloadUpdate)
                    }
                }
            }
        }
    }
}
