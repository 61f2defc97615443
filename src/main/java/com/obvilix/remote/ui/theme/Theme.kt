/*
 * Defines the app's brand colors and a Material 3 dark scheme built from them; screens wrapped in
 * XerosTheme read primary, surface and background from it.
 */
package com.obvilix.remote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val xerosCyan = Color(0xFF22D3EE)
val xerosBlue = Color(0xFF3B82F6)
val xerosSurface = Color(0xFF0F1722)
/**
 * Not placed in the color scheme; only code that imports it by name uses it.
 */
val xerosSurface2 = Color(0xFF14241F)

/** Dark, so that light text reads on AgentShell's dark gradient. */
@Composable
fun XerosTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = darkColorScheme(
      primary = xerosCyan,
      onPrimary = Color(0xFF04131A),
      secondary = Color(0xFF9DB2C8),
      surface = xerosSurface,
      onSurface = Color(0xFFE6EDF5),
      background = Color(0xFF070B12),
    ),
    content = content,
  )
}
