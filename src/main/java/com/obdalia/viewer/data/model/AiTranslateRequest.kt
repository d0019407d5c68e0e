package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * x, y, width and height keep their names on the wire; translate_full_slide defaults false.
 */
@Serializable
data class AiTranslateRequest(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    @SerialName("target_language") val targetLanguage: String,
    @SerialName("translate_full_slide") val translateFullSlide: Boolean = false,
)
