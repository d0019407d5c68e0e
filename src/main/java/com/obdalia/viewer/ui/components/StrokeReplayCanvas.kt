/*
 * Draws the presenter's recorded strokes as they stood at the replay playhead, and provides the
 * controls that move that playhead. The canvas filters each visible stroke's points by timestamp
 * against playheadMs. The controls only report play/pause, seek and close, leaving the playhead
 * itself to the state's owner.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdalia.viewer.viewmodel.StrokeReplayUiState

/**
 * The presenter's strokes up to the playhead: a stroke shows once it has started, and only its
 * points drawn by then. Points are 0..1 fractions of the canvas.
 */
@Composable
fun StrokeReplayCanvas(replayState: StrokeReplayUiState, modifier: Modifier = Modifier) {
    Canvas(modifier.semantics { contentDescription = "Stroke replay" }) {
        // Only strokes the state lists as visible are considered. Their points are then cut to the
        // playhead, so a partly drawn stroke grows as playback runs.
        replayState.visibleStrokes.forEach { stroke ->
            val points = stroke.points.filter { it.t <= replayState.playheadMs }
            // A stroke that is listed but has no point at or before the playhead draws nothing.
            if (points.isEmpty()) return@forEach
            drawPath(
                normalizedPath(points.map { Offset(it.x, it.y) }),
                color = Color(stroke.color.toInt()),
                style = Stroke(width = stroke.width.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/** Play/pause, a seek bar over the replay's length in milliseconds, and close. */
@Composable
fun StrokeReplayControls(
    state: StrokeReplayUiState,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPlayPause) {
            Icon(
                if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (state.isPlaying) "Pause replay" else "Play replay",
            )
        }
        // The range end is at least 1 ms, so a replay of length 0 still gives the slider a
        // non-empty range. A drag position of 4321.7 is sent as seek 4321.
        Slider(
            value = state.playheadMs.toFloat(),
            onValueChange = { onSeek(it.toLong()) },
            valueRange = 0f..state.durationMs.coerceAtLeast(1L).toFloat(),
            modifier = Modifier.weight(1f).semantics { contentDescription = "Replay position" },
        )
        // Integer division truncates to whole seconds, so 10999 ms shows as 10s.
        Text("${state.playheadMs / 1000}s / ${state.durationMs / 1000}s", fontSize = 12.sp)
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Close replay")
        }
    }
}
