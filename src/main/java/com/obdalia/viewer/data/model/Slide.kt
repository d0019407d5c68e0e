/*
 * Serializable slide metadata, mapping snake_case JSON keys to properties.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only session_id and slide_number; absent other keys become null.
 */
@Serializable
data class Slide(
    @SerialName("slide_id") val slideId: String? = null,
    @SerialName("session_id") val sessionId: String,
    @SerialName("slide_number") val slideNumber: Int,
    @SerialName("talk_id") val talkId: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val timestamp: Double? = null,
)
