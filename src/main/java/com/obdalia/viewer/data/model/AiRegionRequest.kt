package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields use snake_case wire keys and may be absent on decode; x, y, width, height keep
 * property names.
 */
@Serializable
data class AiRegionRequest(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    @SerialName("talk_id") val talkId: String? = null,
    @SerialName("talk_title") val talkTitle: String? = null,
    @SerialName("talk_description") val talkDescription: String? = null,
    @SerialName("summarize_full_slide") val summarizeFullSlide: Boolean = false,
    @SerialName("system_prompt") val systemPrompt: String? = null
)
