/*
 * Serializable recording reference; recording_id maps to recordingId, and format defaults to ogg
 * when absent.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveVoiceInfo(
    @SerialName("recording_id") val recordingId: String,
    val format: String = "ogg"
)
