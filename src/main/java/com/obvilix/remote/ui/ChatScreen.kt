/*
 * Draws a remote-agent chat screen entirely from one UiState snapshot and sends user actions back
 * out through the caller's lambdas. Apart from the list scroll position and the permission
 * launcher, it keeps no state of its own. State fields drive the header subtitle, the message
 * list, the prompt field, the mic, speaker and send controls, and the error line. ChatBubble
 * styles each message by its role, and modeLabel builds the header subtitle. The mic button asks
 * for RECORD_AUDIO first when needed, and starts listening only after the grant comes back.
 */
package com.obvilix.remote.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.obvilix.remote.ChatMessage
import com.obvilix.remote.ChatRole
import com.obvilix.remote.SpeakerRoute
import com.obvilix.remote.TalkMode
import com.obvilix.remote.UiState
import com.obvilix.remote.ui.theme.xerosBlue
import com.obvilix.remote.ui.theme.xerosCyan
import com.obvilix.remote.ui.theme.xerosSurface
import com.obvilix.remote.ui.theme.xerosSurface2

/**
 * The screen is stateless, so each callback only has an effect once the caller emits a new
 * UiState; for example, the prompt field shows no typed text unless onPromptChange updates
 * state.promptText.
 */
@Composable
fun ChatScreen(
  state: UiState,
  onPromptChange: (String) -> Unit,
  onToggleListen: () -> Unit,
  onSend: () -> Unit,
  onUnpair: () -> Unit,
  onResetVoice: () -> Unit,
  onToggleSpeaker: () -> Unit,
) {
  val ctx = LocalContext.current
  val listState = rememberLazyListState()
  // The launcher must be registered during composition, not inside a click handler. Its result
  // callback toggles listening only on a grant; a denial changes nothing and shows no message.
  val permissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted) {
        onToggleListen()
      }
    }
  // Keyed on the message count, so it reruns only when messages are added or removed, not when an
  // existing message's text changes; going from 3 to 4 messages scrolls to index 3. The empty
  // check is needed because lastIndex is -1 for an empty list.
  LaunchedEffect(state.messages.size) {
    if (state.messages.isNotEmpty()) {
      listState.animateScrollToItem(state.messages.lastIndex)
    }
  }
  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .padding(16.dp)
        .padding(bottom = 22.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // The weight gives the header orb whatever width the Voice and Unpair buttons leave, keeping
      // those buttons pinned to the right edge.
      Box(modifier = Modifier.weight(1f)) {
        AgentHeaderOrb(
          title = "XEROS",
          subtitle = modeLabel(state),
          versionLabel = state.appVersionLabel,
        )
      }
      Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
        TextButton(onClick = onResetVoice) {
          Text("Voice")
        }
        TextButton(onClick = onUnpair) {
          Text("Unpair")
        }
      }
    }

    // The weight makes the message panel absorb all leftover height, which pushes the prompt
    // field, controls and error text to the bottom.
    Box(
      modifier =
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .clip(RoundedCornerShape(18.dp))
          .background(xerosSurface.copy(alpha = 0.72f))
          .border(1.dp, xerosBlue.copy(alpha = 0.2f), RoundedCornerShape(18.dp))
          .padding(10.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
      ) {
        // Keying by id ties item state and scroll position to each message rather than its index,
        // and ids must be unique because LazyColumn rejects duplicate keys.
        items(state.messages, key = { it.id }) { msg ->
          ChatBubble(msg)
        }
      }
    }

    OutlinedTextField(
      value = state.promptText,
      onValueChange = onPromptChange,
      modifier = Modifier.fillMaxWidth(),
      label = {
        Text("명령 입력")
      },
      minLines = 2,
    )

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Permission is requested only when it is missing and the mic is off. If listening is
      // already on, the tap always goes to onToggleListen so it can still be stopped, even when
      // the permission was revoked meanwhile.
      IconButton(
        onClick = {
          val granted =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
              PackageManager.PERMISSION_GRANTED
          if (!granted && !state.listening) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
          } else {
            onToggleListen()
          }
        },
      ) {
        Icon(
          imageVector = if (state.listening) Icons.Default.Mic else Icons.Default.MicOff,
          contentDescription = "mic",
          tint = if (state.listening) xerosCyan else MaterialTheme.colorScheme.secondary,
        )
      }

      FilledTonalButton(
        onClick = onToggleSpeaker,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
      ) {
        // The icon and label both show the route now in use, not the route a tap would switch to.
        Icon(
          imageVector = if (state.speakerRoute == SpeakerRoute.SPEAKERPHONE) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.PhoneInTalk,
          contentDescription = "speaker route",
        )
        Text(
          text = if (state.speakerRoute == SpeakerRoute.SPEAKERPHONE) "스피커폰" else "수화기",
          modifier = Modifier.padding(start = 4.dp),
          maxLines = 1,
        )
      }

      // Enabled only when idle and the prompt has a non-whitespace character, so a prompt of just
      // spaces cannot be sent.
      Button(
        onClick = onSend,
        modifier = Modifier
          .weight(1f)
          .height(48.dp),
        enabled = !state.busy && state.promptText.isNotBlank(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = xerosCyan,
          contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp),
      ) {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
        Text(
          text = if (state.busy) "진행 중" else "보내기",
          modifier = Modifier.padding(start = 8.dp),
          softWrap = false,
          maxLines = 1,
        )
      }
    }

    // The error text appears below the controls only while state.error is non-null.
    state.error?.let { msg ->
      Text(
        msg,
        color = MaterialTheme.colorScheme.error,
      )
    }
  }
}

@Composable
private fun ChatBubble(msg: ChatMessage) {
  val isBoss = msg.role == ChatRole.BOSS
  val isSystem = msg.role == ChatRole.SYSTEM
  // Bubbles from BOSS align right and SYSTEM bubbles are centred. Every other role, including
  // XEROS, falls to the left.
  val align = when {
    isBoss -> Alignment.CenterEnd
    isSystem -> Alignment.Center
    else -> Alignment.CenterStart
  }
  // This when and the label when below have no else branch, so a new ChatRole value needs a branch
  // in both. SYSTEM repeats one colour to get a flat fill through the same Brush type.
  val bg = when (msg.role) {
    ChatRole.BOSS -> Brush.linearGradient(
      listOf(
        Color(0xFF1F5F9E),
        Color(0xFF2A78C4),
      )
    )
    ChatRole.XEROS -> Brush.linearGradient(
      listOf(
        xerosSurface2,
        Color(0xFF1C2E28),
      )
    )
    ChatRole.SYSTEM -> Brush.linearGradient(
      listOf(
        Color(0xFF151C28),
        Color(0xFF151C28),
      )
    )
  }
  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = align,
  ) {
    Column(
      modifier =
        Modifier
          .widthIn(max = 340.dp)
          .clip(RoundedCornerShape(16.dp))
          .background(bg)
          .border(
            1.dp,
            xerosCyan.copy(alpha = if (isSystem) 0.08f else 0.22f),
            RoundedCornerShape(16.dp),
          )
          .padding(horizontal = 12.dp, vertical = 8.dp),
      verticalArrangement = Arrangement.Top,
    ) {
      Text(
        text = when (msg.role) {
          ChatRole.BOSS -> "BOSS"
          ChatRole.XEROS -> "XEROS AGENT"
          ChatRole.SYSTEM -> "SYSTEM"
        },
        color = xerosCyan,
        style = MaterialTheme.typography.labelSmall,
      )
      Text(
        text = msg.text,
        style =
          if (isSystem) {
            MaterialTheme.typography.bodySmall
          } else {
            MaterialTheme.typography.bodyMedium
          },
      )
    }
  }
}

/**
 * Joins the three status parts with middle dots; listening=true, mode=COMMAND and route EARPIECE
 * give "Listening · Command · Earpiece". Both whens have no else branch, so new enum values need
 * entries here.
 */
private fun modeLabel(state: UiState): String {
  val listening = if (state.listening) "Listening" else "Standby"
  val mode = when (state.mode) {
    TalkMode.WAKE -> "Wake"
    TalkMode.COMMAND -> "Command"
    TalkMode.WORKING -> "Working"
  }
  val speaker = when (state.speakerRoute) {
    SpeakerRoute.SPEAKERPHONE -> "Speakerphone"
    SpeakerRoute.EARPIECE -> "Earpiece"
  }
  return "$listening · $mode · $speaker"
}
