/*
 * Decoded live status of a talk; absent JSON keys default to not live, with no slide and no voice.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TalkLiveState(
    @SerialName("is_live") val isLive: Boolean = false,
    @SerialName("current_slide") val currentSlide: Int? = null,
    val voice: LiveVoiceInfo? = null,
)
