/*
 * Serializable pair of slide number and float seconds; both JSON keys are required.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlideMarker(
    @SerialName("slide_number") val slideNumber: Int,
    @SerialName("timestamp_seconds") val timestampSeconds: Float,
)
