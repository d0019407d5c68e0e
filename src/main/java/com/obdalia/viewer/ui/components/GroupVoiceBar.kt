/*
 * Shows the group voice controls from a GroupVoiceUiState and passes every button press up through
 * the three callbacks without changing any state itself. While voice.inVoice is true the row lists
 * the participants and offers Mute or Unmute and Leave. Otherwise it offers only Join.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.viewmodel.GroupVoiceUiState

/** The group's voice room: join, then the participants, mute and leave. */
@Composable
fun GroupVoiceBar(voice: GroupVoiceUiState, onJoin: () -> Unit, onToggleMute: () -> Unit, onLeave: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (voice.inVoice) {
                // ifEmpty applies to the joined names, not to the whole label. An empty
                // participant list therefore reads "In voice: only you", and two participants read
                // "In voice: ann, bo".
                Text(
                    "In voice: " + voice.participants.joinToString(", ") { it.username }.ifEmpty { "only you" },
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                // The label shows the action the press will take. When voice.muted is true it
                // reads Unmute.
                TextButton(onClick = onToggleMute) { Text(if (voice.muted) "Unmute" else "Mute") }
                OutlinedButton(onClick = onLeave) { Text("Leave voice") }
            } else {
                Text("Group voice", style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                Button(onClick = onJoin) { Text("Join voice") }
            }
        }
        // The error line sits below the row and shows in both states, so a failed join stays
        // visible next to the Join button.
        voice.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
