/*
 * Renders one step of a voice-profile enrollment flow as a stateless screen: the caller supplies
 * the step position, the prompt to read, the recording flag, the input level and any error. It
 * reports a record request only through onRecord. The record button checks the microphone
 * permission first, and if it is missing, requests it and calls onRecord only once it is granted.
 */
package com.obvilix.remote.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
fun EnrollmentScreen(
    stepIndex: Int,
    totalSteps: Int,
    prompt: String,
    recording: Boolean,
    level: Float,
    error: String?,
    onRecord: () -> Unit,
) {
    val context = LocalContext.current
    // The result callback ignores a denial, so the user sees nothing and simply taps again to
    // retry.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onRecord()
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("보스 음성 프로필", style = MaterialTheme.typography.headlineSmall)
        Text("AI Agent가 보스 목소리만 듣도록 보이스프린트를 만듭니다. 조용한 곳에서 또렷하게 ${totalSteps}번 말씀해 주세요.", color = MaterialTheme.colorScheme.secondary)
        // stepIndex is zero-based, so stepIndex 2 with totalSteps 5 shows "3 / 5".
        Text("단계 ${stepIndex + 1} / $totalSteps", color = MaterialTheme.colorScheme.primary)
        // The bar shows completed steps, so for the same case it is 2/5 = 0.4, clamped to 0 to 1.
        LinearProgressIndicator(progress = { (stepIndex.toFloat() / totalSteps).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), )
        Text("읽어 주세요:\n\"$prompt\"", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
        if (recording) {
            Text("녹음 중… 마이크에 가까이", color = MaterialTheme.colorScheme.primary)
            // The live input level is also clamped to 0 to 1, so out-of-range levels fill or empty
            // the bar rather than overflow it.
            LinearProgressIndicator(progress = { level.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
        // Permission is checked at click time, since it can be revoked between recompositions;
        // disabling the button while recording blocks a second start.
        Button(
            onClick = {
                val hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasPermission) onRecord() else permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !recording,
        ) { Text(if (recording) "녹음 중…" else "녹음 시작") }
        // Shown only when error is non-null.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(
            "한계: 쌍둥이처럼 비슷한 목소리는 헷갈릴 수 있고, 초대형 소음·동시 발화에서는 100% 차단을 보장하지 않습니다. 그래도 타인 단독 발화는 대부분 거절합니다.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
