package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Translation reply; a region with no text decodes translated_text as null.
 */
@Serializable
data class AiTranslateResponse(
    @SerialName("translated_text") val translatedText: String? = null,
    @SerialName("target_language") val targetLanguage: String,
)
