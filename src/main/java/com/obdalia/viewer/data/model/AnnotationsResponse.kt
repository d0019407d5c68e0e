package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

/**
 * The saved strokes of one slide in one group.
 */
@Serializable
data class AnnotationsResponse(
    val strokes: List<Stroke> = emptyList(),
)
