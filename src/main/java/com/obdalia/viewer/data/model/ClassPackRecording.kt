/*
 * Decodes one recording from snake_case JSON; duration may be absent or null, while the id and
 * audio URL must be present.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassPackRecording(
    @SerialName("recording_id") val recordingId: String,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("audio_url") val audioUrl: String,
)
