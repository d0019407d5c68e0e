/*
 * Holds a deserialized slides response, mapping snake_case JSON keys to Kotlin properties.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON fields fall back to defaults: null session, zero total, empty slide list.
 */
@Serializable
data class SlidesResponse(
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("total_slides") val totalSlides: Int = 0,
    val slides: List<Slide> = emptyList(),
)
