/*
 * Models a JSON request body that carries a region's rectangle and a target language under short
 * wire keys.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Kotlin names differ from the wire keys, which come from SerialName, and fullSlide is false
 * when the caller leaves it out.
 */
@Serializable
data class AiTranslateRequest(
    @SerialName("x") val regionX: Float,
    @SerialName("y") val regionY: Float,
    @SerialName("width") val regionWidth: Float,
    @SerialName("height") val regionHeight: Float,
    @SerialName("target_language") val targetLanguage: String,
    @SerialName("translate_full_slide") val fullSlide: Boolean = false,
)
