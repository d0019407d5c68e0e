package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.StrokePoint

/** A live stroke being drawn by a participant (growing point list). */
data class LiveStroke(
    val userId: String,
    val userName: String?,
    val color: String,
    val width: Float,
    val tool: String,
    val points: List<StrokePoint>
)
