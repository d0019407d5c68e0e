/*
 * Models one drawn stroke for JSON with kotlinx.serialization, mapping snake_case keys to
 * camelCase properties; the StrokePoint list holds its path.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only strokeId must be present when decoding; missing keys take defaults, such as red, width 3
 * and pen.
 */
@Serializable
data class Stroke(
    @SerialName("stroke_id") val strokeId: String,
    @SerialName("slide_id") val slideId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_name") val userName: String? = null,
    @SerialName("stroke_data") val strokeData: List<StrokePoint> = emptyList(),
    val color: String = "#FF0000",
    val width: Float = 3f,
    val tool: String = "pen",
    @SerialName("created_at") val createdAt: String? = null,
)
