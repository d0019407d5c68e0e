/*
 * Turns a drag over the slide into a rectangle expressed as fractions of the overlay's size. The
 * two remembered corners, start and end, are shared by the gesture handler, which writes them, and
 * the Canvas, which reads them to draw the live rectangle. On release the corners are normalised,
 * clamped, size-checked and handed to onRegionSelected, then cleared.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A selected region in slide fractions: x, y, width and height all lie in 0..1. */
data class NormalizedRect(val x: Float, val y: Float, val width: Float, val height: Float)

/**
 * Dragging across the slide marks a rectangle; releasing hands it on in 0..1 fractions of the
 * overlay. A drag too small to mark anything is dropped.
 */
@Composable
fun RegionSelectionOverlay(onRegionSelected: (NormalizedRect) -> Unit, modifier: Modifier = Modifier) {
    /**
     * Both corners are null whenever no drag is in progress, and that is what hides the drawn
     * rectangle.
     */
    var start by remember { mutableStateOf<Offset?>(null) }
    var end by remember { mutableStateOf<Offset?>(null) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.25f))
            .semantics { contentDescription = "Region selection" }
            .pointerInput(Unit) {
                // onDragStart sets both corners to the touch point, so the rectangle starts at
                // zero size instead of waiting for the first move.
                detectDragGestures(
                    onDragStart = { start = it; end = it },
                    onDrag = { change, _ -> end = change.position },
                    onDragEnd = {
                        val s = start
                        val e = end
                        start = null
                        end = null
                        if (s != null && e != null && size.width > 0 && size.height > 0) {
                            // size here is the pointer-input area in pixels, the same space the
                            // drag offsets use.
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            // A drag can run past the overlay's edges, so each side is clamped
                            // into 0..width or 0..height. This keeps every fraction within 0..1.
                            val left = minOf(s.x, e.x).coerceIn(0f, w)
                            val top = minOf(s.y, e.y).coerceIn(0f, h)
                            val right = maxOf(s.x, e.x).coerceIn(0f, w)
                            val bottom = maxOf(s.y, e.y).coerceIn(0f, h)
                            // Drags no larger than 4 px on either axis are dropped. For example, a
                            // 1000×500 overlay dragged from (100,50) to (600,300) yields
                            // NormalizedRect(0.1, 0.1, 0.5, 0.5).
                            if (right - left > 4f && bottom - top > 4f) {
                                onRegionSelected(NormalizedRect(left / w, top / h, (right - left) / w, (bottom - top) / h))
                            }
                        }
                    },
                    onDragCancel = { start = null; end = null },
                )
            },
    ) {
        // The Canvas reads start and end, so it redraws on every drag move.
        Canvas(Modifier.fillMaxSize()) {
            val s = start
            val e = end
            if (s != null && e != null) {
                val topLeft = Offset(minOf(s.x, e.x), minOf(s.y, e.y))
                // Taking the min corner and the absolute extents draws the rectangle correctly
                // whichever direction the drag goes.
                val size = Size(kotlin.math.abs(e.x - s.x), kotlin.math.abs(e.y - s.y))
                // A translucent fill is drawn first, then a 2 dp outline in the same hue on top.
                drawRect(Color(0x3310B981), topLeft, size)
                drawRect(Color(0xFF10B981), topLeft, size, style = Stroke(width = 2.dp.toPx()))
            }
        }
        Text(
            "Drag over the part of the slide to ask about",
            color = Color.White,
            modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
        )
    }
}
