/*
 * Holds one session record for kotlinx.serialization, mapping several snake_case keys onto Kotlin
 * property names.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other key missing from the input takes its default of null.
 */
@Serializable
data class Session(
    @SerialName("session_id") val id: String,
    @SerialName("session_name") val alias: String? = null,
    val description: String? = null,
    @SerialName("max_slides") val maxSlides: Int? = null,
    val status: String? = null,
    @SerialName("active_talk_id") val activeTalkId: String? = null,
)
