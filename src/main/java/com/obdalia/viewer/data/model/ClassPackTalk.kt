/*
 * Holds one talk's fields for JSON exchange under snake_case keys.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode to null, or to zero for the slide count.
 */
@Serializable
data class ClassPackTalk(
    @SerialName("talk_id") val talkId: String,
    @SerialName("session_id") val sessionId: String,
    val title: String? = null,
    @SerialName("presenter_name") val presenterName: String? = null,
    @SerialName("slide_count") val slideCount: Int = 0
)
