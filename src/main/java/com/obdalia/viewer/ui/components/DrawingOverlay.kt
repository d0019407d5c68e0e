/*
 * Draws annotations over the slide on a single Canvas in three layers, in this order: saved
 * strokes, other members' live strokes, then the stroke in progress. In drawing mode, drag
 * gestures are converted to 0..1 fractions of the overlay and fed to onDrawStart, onDrawMove and
 * onDrawEnd on AnnotationViewModel. That view model holds every stroke list and the current tool,
 * colour and width. The toolbar is shown only when showToolbar is set, and each of its controls
 * writes back to the view model.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.data.model.StrokePoint
import com.obdalia.viewer.viewmodel.AnnotationViewModel
import com.obdalia.viewer.viewmodel.DrawingTool

/**
 * Pen colours are kept as hex strings. The same strings are compared, ignoring case, with
 * state.color to mark the selected swatch.
 */
private val penColors = listOf("#FF0000", "#2563EB", "#16A34A", "#000000")

/**
 * Saved strokes, other members' live strokes and the stroke being drawn, over the slide. In drawing
 * mode a drag draws, in 0..1 fractions of the overlay, and the toolbar picks tool, colour and width.
 */
@Composable
fun DrawingOverlay(annotationViewModel: AnnotationViewModel, modifier: Modifier = Modifier) {
    val state by annotationViewModel.uiState.collectAsState()
    Box(modifier.fillMaxSize()) {
        // The pointer handler is attached only in drawing mode, so outside it the canvas takes no
        // drag input. The Unit key keeps the gesture coroutine running across recompositions.
        val input = if (state.isDrawingMode) {
            Modifier.pointerInput(Unit) {
                // size is the overlay size in pixels, so positions become fractions. For example,
                // a touch at (150, 300) on a 300×600 overlay becomes (0.5, 0.5).
                val toPoint = { o: Offset -> StrokePoint(o.x / size.width, o.y / size.height) }
                // A cancelled drag also calls onDrawEnd, so the view model handles both endings
                // the same way.
                detectDragGestures(
                    onDragStart = { annotationViewModel.onDrawStart(toPoint(it)) },
                    onDrag = { change, _ -> annotationViewModel.onDrawMove(toPoint(change.position)) },
                    onDragEnd = { annotationViewModel.onDrawEnd() },
                    onDragCancel = { annotationViewModel.onDrawEnd() },
                )
            }
        } else Modifier
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .semantics {
                    contentDescription = "Annotations"
                    // Screen readers hear the stroke counts, for example "3 saved, 1 live".
                    stateDescription = "${state.strokes.size} saved, ${state.liveOtherStrokes.size} live"
                }
                .then(input)
        ) {
            // Paint order is layer order: live strokes draw over saved ones, the current stroke
            // draws over both, and an eraser stroke clears whatever was painted before it.
            state.strokes.forEach { drawStrokePoints(it.strokeData, it.color, it.width, it.tool) }
            state.liveOtherStrokes.values.forEach { drawStrokePoints(it.points, it.color, it.width, it.tool) }
            // The current stroke has no tool string of its own, so the tool's enum name is
            // lowercased. An entry named HIGHLIGHTER would give the "highlighter" string that
            // drawStrokePoints tests.
            drawStrokePoints(state.currentPoints, state.color, state.strokeWidth, state.tool.name.lowercase())
        }
        if (state.showToolbar) {
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp).fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                tonalElevation = 4.dp,
            ) {
                Column(Modifier.padding(horizontal = 8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each chip label is the enum name with only its first letter upper-cased.
                        DrawingTool.entries.forEach { tool ->
                            FilterChip(
                                selected = state.tool == tool,
                                onClick = { annotationViewModel.setTool(tool) },
                                label = { Text(tool.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            )
                        }
                        TextButton(onClick = annotationViewModel::clearAnnotations) { Text("Clear") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        penColors.forEach { hex ->
                            val selected = state.color.equals(hex, ignoreCase = true)
                            Box(
                                Modifier
                                    .padding(4.dp)
                                    .size(if (selected) 28.dp else 22.dp)
                                    .background(parseHexColor(hex), CircleShape)
                                    .semantics { contentDescription = "Colour $hex" }
                                    .clickable { annotationViewModel.setColor(hex) }
                            )
                        }
                        // The width runs from 1 to 16 and is drawn in dp. The highlighter triples
                        // it at draw time.
                        Slider(
                            value = state.strokeWidth,
                            onValueChange = annotationViewModel::setStrokeWidth,
                            valueRange = 1f..16f,
                            modifier = Modifier.padding(start = 8.dp).width(140.dp).semantics { contentDescription = "Stroke width" },
                        )
                    }
                }
            }
        }
    }
}

/** A line through points given as 0..1 fractions of the canvas. */
internal fun DrawScope.normalizedPath(points: List<Offset>) = Path().apply {
    // The first point starts the path and each later one adds a line segment. An empty list gives
    // an empty path.
    points.forEachIndexed { i, p ->
        if (i == 0) moveTo(p.x * size.width, p.y * size.height) else lineTo(p.x * size.width, p.y * size.height)
    }
}

/** "#RRGGBB" (or "#AARRGGBB") to a colour; anything unreadable draws red. */
internal fun parseHexColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Red)

/** Points are 0..1 fractions of the canvas; the eraser clears, the highlighter is wide and see-through. */
private fun DrawScope.drawStrokePoints(points: List<StrokePoint>, color: String, width: Float, tool: String) {
    // An empty stroke draws nothing.
    if (points.isEmpty()) return
    val path = normalizedPath(points.map { Offset(it.x, it.y) })
    // A one-point path has zero length and would draw nothing. Extending it by 0.1px lets the
    // round cap draw a dot.
    if (points.size == 1) path.lineTo(points[0].x * size.width + 0.1f, points[0].y * size.height)
    // The highlighter uses 0.4 alpha and three times the width, so width 4 draws 12dp. The eraser
    // uses BlendMode.Clear, and every other tool paints normally with SrcOver.
    val highlighter = tool == "highlighter"
    drawPath(
        path,
        color = parseHexColor(color).copy(alpha = if (highlighter) 0.4f else 1f),
        style = Stroke(width = (if (highlighter) width * 3 else width).dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        blendMode = if (tool == "eraser") BlendMode.Clear else BlendMode.SrcOver,
    )
}
