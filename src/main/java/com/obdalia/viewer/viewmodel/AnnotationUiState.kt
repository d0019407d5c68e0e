package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.Stroke
import com.obdalia.viewer.data.model.StrokePoint

/**
 * UI state for drawing annotations.
 */
data class AnnotationUiState(
    val isDrawingMode: Boolean = false,
    val tool: DrawingTool = DrawingTool.PEN,
    val color: String = "#FF0000",
    val strokeWidth: Float = 4f,
    val strokes: List<Stroke> = emptyList(),
    val currentPoints: List<StrokePoint> = emptyList(),
    val liveOtherStrokes: Map<String, LiveStroke> = emptyMap(),
    val showToolbar: Boolean = false
)
