/*
 * Holds one saved slide decoded from JSON, tied to a session and slide number.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent saved_at and notes become null, while absent tags become an empty list.
 */
@Serializable
data class SavedSlide(
    @SerialName("saved_id") val savedId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("slide_number") val slideNumber: Int,
    @SerialName("saved_at") val savedAt: Double? = null,
    @SerialName("notes") val notes: String? = null,
    @SerialName("tags") val tags: List<String> = emptyList(),
)
