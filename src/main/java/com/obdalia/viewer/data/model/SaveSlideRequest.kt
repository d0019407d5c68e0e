/*
 * Describes the request body for saving one slide of a session as JSON with snake_case keys.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Notes and tags are optional and default to null.
 */
@Serializable
data class SaveSlideRequest(
    @SerialName("session_id") val sessionId: String,
    @SerialName("slide_number") val slideNumber: Int,
    @SerialName("notes") val notes: String? = null,
    @SerialName("tags") val tags: List<String>? = null,
)
