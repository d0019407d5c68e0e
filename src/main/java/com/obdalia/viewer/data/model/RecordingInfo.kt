/*
 * Serializable recording metadata mapped to snake_case serial names; a missing duration decodes as
 * null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordingInfo(
    @SerialName("recording_id") val recordingId: String,
    @SerialName("duration_seconds") val durationSeconds: Float? = null
)
