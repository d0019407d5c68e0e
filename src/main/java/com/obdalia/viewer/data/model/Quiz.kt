/*
 * Serializable quiz for one talk; missing questions decode as an empty list and generated_at as
 * null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Quiz(
    @SerialName("talk_id") val talkId: String,
    val questions: List<QuizQuestion> = emptyList(),
    @SerialName("generated_at") val generatedAt: Double? = null
)
