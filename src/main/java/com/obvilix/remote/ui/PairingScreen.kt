/*
 * Collects the pairing QR's JSON as pasted text and hands it to onPair. The field's text survives
 * configuration changes through rememberSaveable. The button stays disabled while state.busy is
 * set or the field is blank, and state.error shows below it in the error color.
 */
package com.obvilix.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvilix.remote.UiState

/** The QR's JSON text is pasted here; the latest chat message carries the greeting. */
@Composable
fun PairingScreen(state: UiState, onPair: (String) -> Unit) {
  var qr by rememberSaveable { mutableStateOf("") }
  Column(
    modifier = Modifier.fillMaxSize().padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    Text("PC 브리지 페어링", style = MaterialTheme.typography.headlineSmall)
    // Shows only the newest message, and nothing while the list is empty.
    state.messages.lastOrNull()?.let { Text(it.text) }
    OutlinedTextField(
      value = qr,
      onValueChange = { qr = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("QR JSON") },
      minLines = 3,
    )
    Button(
      onClick = { onPair(qr) },
      modifier = Modifier.fillMaxWidth(),
      enabled = !state.busy && qr.isNotBlank(),
    ) { Text("페어링") }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
  }
}
