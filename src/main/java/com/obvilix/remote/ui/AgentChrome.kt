/*
 * Compose building blocks frame the agent's screens: a full-screen dark gradient backdrop with a
 * version badge pinned over its bottom-right corner, a header row with a gradient logo tile and a
 * title, and a dialog announcing an available update. VersionBadge supplies one shared badge
 * style, used by both the shell and the header. UpdateDialog reads the installed version itself
 * and reports download and dismissal to the caller through callbacks. Its only action of its own
 * is the install-guide button, which launches a view intent.
 */
package com.obvilix.remote.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.obvilix.remote.ui.theme.xerosBlue
import com.obvilix.remote.ui.theme.xerosCyan
import com.obvilix.remote.ui.theme.xerosSurface
import com.obvilix.remote.update.AppUpdateInfo

/** 앱 전역 배경 */
@Composable
fun AgentShell(versionLabel: String, content: @Composable () -> Unit) {
  Box(
    Modifier
      .fillMaxSize()
      .background(
        Brush.verticalGradient(
          colors = listOf(
            Color(0xFF0B1A28),
            Color(0xFF070B12),
            Color(0xFF0A1410),
          ),
        ),
      ),
  ) {
    // Content is declared before the badge inside the Box, so the badge draws on top of it,
    // aligned bottom-end and inset 12dp from the right and 56dp from the bottom.
    content()
    VersionBadge(
      versionLabel = versionLabel,
      modifier = Modifier
        .align(Alignment.BottomEnd)
        .padding(end = 12.dp, bottom = 56.dp),
    )
  }
}

@Composable
fun VersionBadge(versionLabel: String, modifier: Modifier = Modifier) {
  // The caller's modifier is applied before clip, background and border, so alignment and padding
  // passed from AgentShell act as outer spacing around the badge rather than as inner padding.
  Text(
    text = versionLabel,
    modifier = modifier
      .clip(RoundedCornerShape(10.dp))
      .background(xerosSurface.copy(alpha = 0.92f))
      .border(1.dp, xerosCyan.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
      .padding(horizontal = 10.dp, vertical = 5.dp),
    color = xerosCyan,
    style = MaterialTheme.typography.labelMedium,
    fontWeight = FontWeight.SemiBold,
    fontSize = 12.sp,
  )
}

/** 상단 로고 + 제목 */
@Composable
fun AgentHeaderOrb(
  title: String,
  subtitle: String,
  versionLabel: String? = null,
) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    modifier = Modifier.fillMaxWidth(),
  ) {
    Box(
      Modifier
        .clip(RoundedCornerShape(16.dp))
        .background(
          Brush.linearGradient(
            colors = listOf(xerosCyan, xerosBlue),
          ),
        )
        .padding(14.dp),
    ) {
      Text(
        text = "◈",
        color = MaterialTheme.colorScheme.onPrimary,
      )
    }
    // weight(1f) gives the text column all the width left after the fixed-size logo tile, so long
    // titles wrap instead of pushing the tile away.
    Column(Modifier.weight(1f)) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // A null, empty or whitespace-only label skips the badge, leaving the title alone in the
        // row.
        if (!versionLabel.isNullOrBlank()) {
          VersionBadge(versionLabel = versionLabel)
        }
      }
      Text(
        subtitle,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
      )
    }
  }
}

@Composable
fun UpdateDialog(
  info: AppUpdateInfo,
  onDismiss: () -> Unit,
  onDownload: () -> Unit,
) {
  // The current label is built from the app's own package info, e.g. versionName 1.2 with long
  // version code 12 reads "v1.2 (12)", matching the format of the latest line below.
  val context = LocalContext.current
  // Read from the installed app, so the dialog shows whichever build is installed.
  val current = context.packageManager.getPackageInfo(context.packageName, 0)
    .let { "v${it.versionName} (${PackageInfoCompat.getLongVersionCode(it)})" }

  // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog up; it
  // closes only when the caller hides it after onDismiss or onDownload.
  AlertDialog(
    onDismissRequest = {},
    title = {
      Text(
        text = "Xeros Agent 업데이트",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
      )
    },
    text = {
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text("현재: $current")
        Text(
          "최신: v${info.latestName} (${info.latestCode})",
          color = xerosCyan,
          fontWeight = FontWeight.Bold,
        )
        // A blank note is left out rather than shown as an empty text line.
        if (info.note.isNotBlank()) {
          Text(
            info.note,
            color = MaterialTheme.colorScheme.secondary,
          )
        }
        Text(
          "지금 업데이트를 누르면 APK를 받은 뒤 설치 화면이 바로 열립니다. " +
            "설치 권한이 없으면 설정으로 안내합니다.",
          style = MaterialTheme.typography.bodySmall,
        )
      }
    },
    confirmButton = {
      Button(
        onClick = onDownload,
        colors = ButtonDefaults.buttonColors(
          containerColor = xerosCyan,
          contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
      ) {
        Text("지금 업데이트")
      }
    },
    dismissButton = {
      Row {
        // Opens installGuide as an ACTION_VIEW URI through the composable's context; it calls no
        // callback, so the dialog stays open under whatever screen handles the link.
        TextButton(
          onClick = {
            context.startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse(info.installGuide)),
            )
          },
        ) {
          Text("설치 가이드")
        }
        // Only this button reports dismissal, which lets the caller postpone the update.
        TextButton(onClick = onDismiss) {
          Text("나중에")
        }
      }
    },
    containerColor = xerosSurface,
  )
}
