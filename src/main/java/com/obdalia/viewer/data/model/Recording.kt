/*
 * Holds one recording decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * camelCase properties.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only recording_id is required; any other key left out decodes to its null default.
 */
@Serializable
data class Recording(
    @SerialName("recording_id") val recordingId: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("talk_id") val talkId: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Float? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
