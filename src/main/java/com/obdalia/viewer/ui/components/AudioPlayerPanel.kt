/*
 * Draws the Audio tab from AudioViewModel.uiState. Recordings load whenever the session or talk
 * changes. The player row, speed chips and slide markers appear only while a recording is active.
 * Tapping a recording in the list selects it. Play/pause, slider moves, speed chips and marker
 * chips each call the view model, and the panel redraws from the state it publishes.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.viewmodel.AudioViewModel

/**
 * The speeds offered as chips. A chip is selected by exact float equality with state.speed, so a
 * speed not in this list leaves no chip highlighted.
 */
private val playbackSpeeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Truncates to whole seconds, clamps negatives to 0 and never rolls minutes into hours. For
 * example, 125.9f becomes 125 and prints "2:05", while 3725f prints "62:05".
 */
private fun formatTime(seconds: Float): String {
    val s = seconds.toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * The Audio tab: the talk's recordings, and for the chosen one play/pause, seek, speed and its
 * slide markers (a marker seeks to where that slide was shown).
 */
@Composable
fun AudioPlayerPanel(sessionId: String, talkId: String?, viewModel: AudioViewModel, modifier: Modifier = Modifier) {
    val state by viewModel.uiState.collectAsState()
    // Runs on first composition and again whenever sessionId or talkId changes; the previous run's
    // coroutine is cancelled when its keys change.
    LaunchedEffect(sessionId, talkId) { viewModel.loadRecordings(sessionId, talkId) }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { ErrorRow(it, viewModel::dismissError) }
        if (state.activeRecording != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::togglePlayPause) {
                    Icon(
                        if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pause" else "Play",
                    )
                }
                // coerceAtLeast(0.01f) keeps the range non-empty while the duration is still 0,
                // giving a range of 0..0.01. The value is coerced into that same range, so the
                // Slider never receives a position outside it.
                Slider(
                    value = state.currentTimeSec.coerceIn(0f, state.durationSec.coerceAtLeast(0.01f)),
                    onValueChange = viewModel::seekTo,
                    valueRange = 0f..state.durationSec.coerceAtLeast(0.01f),
                    modifier = Modifier.weight(1f).semantics { contentDescription = "Audio position" },
                )
                Text("${formatTime(state.currentTimeSec)} / ${formatTime(state.durationSec)}", style = MaterialTheme.typography.labelSmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                playbackSpeeds.forEach { speed ->
                    FilterChip(selected = state.speed == speed, onClick = { viewModel.setSpeed(speed) }, label = { Text("${speed}x") })
                }
            }
            if (state.markers.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A marker chip seeks by slide number through seekToSlide; its
                    // timestampSeconds is only used for the label.
                    items(state.markers) { marker ->
                        AssistChip(
                            onClick = { viewModel.seekToSlide(marker.slideNumber) },
                            label = { Text("Slide ${marker.slideNumber} · ${formatTime(marker.timestampSeconds)}") },
                        )
                    }
                }
            }
        }
        Text("Recordings", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        // The empty-list text waits until loading ends, so it does not show before the first
        // result arrives.
        if (state.recordings.isEmpty() && !state.isLoading) {
            Text("No recordings for this talk yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) lets the recordings list fill the rest of the column and scroll within it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by recordingId, so they keep their identity when the list changes;
            // LazyColumn throws if two recordings share an id. The label falls back to the id when
            // createdAt is null, and it adds a duration only when one is known.
            items(state.recordings, key = { it.recordingId }) { recording ->
                val selected = recording.recordingId == state.activeRecording?.recordingId
                Text(
                    "Recording ${recording.createdAt ?: recording.recordingId}" +
                        (recording.durationSeconds?.let { " (${formatTime(it)})" } ?: ""),
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.selectRecording(recording) }.padding(vertical = 10.dp),
                )
            }
        }
    }
}
