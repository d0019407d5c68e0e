package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields use snake_case wire keys and may be absent on decode; x, y, width, height keep
 * their names on the wire.
 */
@Serializable
data class AiRegionRequest(
    @SerialName("x") val regionX: Float,
    @SerialName("y") val regionY: Float,
    @SerialName("width") val regionWidth: Float,
    @SerialName("height") val regionHeight: Float,
    @SerialName("talk_id") val talkId: String? = null,
    @SerialName("talk_title") val talkTitle: String? = null,
    @SerialName("talk_description") val talkDescription: String? = null,
    @SerialName("summarize_full_slide") val fullSlide: Boolean = false,
    @SerialName("system_prompt") val personaPrompt: String? = null
)
