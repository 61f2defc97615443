/*
 * Holds one immutable snapshot of the screen state, starting unpaired, unenrolled and idle; a
 * changed state can be built with copy().
 */
package com.obvilix.remote

import com.obvilix.remote.data.PairingSession
import com.obvilix.remote.update.AppUpdateInfo

/**
 * enrollPrompt defaults to the first ENROLL_PROMPTS entry to match enrollStep 0, and
 * appVersionLabel is built from BuildConfig each time one is constructed.
 */
data class UiState(
    val session: PairingSession? = null,
    val voiceEnrolled: Boolean = false,
    val enrollStep: Int = 0,
    val enrollPrompt: String = ENROLL_PROMPTS[0],
    val micLevel: Float = 0f,
    val promptText: String = "",
    val listening: Boolean = false,
    val busy: Boolean = false,
    val mode: TalkMode = TalkMode.WAKE,
    val speakerRoute: SpeakerRoute = SpeakerRoute.SPEAKERPHONE,
    val status: String = "대기 중",
    val messages: List<ChatMessage> = emptyList(),
    val logs: List<String> = emptyList(),
    val error: String? = null,
    val updateInfo: AppUpdateInfo? = null,
    val appVersionLabel: String = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
)
