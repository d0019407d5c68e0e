/*
 * Renders a one-row bar for a talk's live audio from a LiveVoiceUiState, passing Listen and Stop
 * up through the two callbacks. The bar's wording and its button both switch on state.isListening.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.viewmodel.LiveVoiceUiState

/** Shown only while the active talk broadcasts audio: Listen joins it, Stop leaves. */
@Composable
fun LiveListenBar(state: LiveVoiceUiState, onStartListening: () -> Unit, onStopListening: () -> Unit) {
    // Returning before any layout is emitted means the bar takes no space at all while no live
    // voice is present.
    if (state.liveVoice == null) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The red bold label tells the user whether they are already listening or only being
        // offered the audio.
        Text(
            if (state.isListening) "Listening to the live talk" else "The presenter is live",
            color = Color(0xFFEF4444),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // Only one button is ever shown, so Listen and Stop can't both be pressed.
        if (state.isListening) {
            OutlinedButton(onClick = onStopListening) { Text("Stop") }
        } else {
            Button(onClick = onStartListening) { Text("Listen") }
        }
    }
}
