/*
 * Serializable quiz completion record whose snake_case JSON keys map onto camelCase properties.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuizCompletion(
    @SerialName("user_id") val userId: String,
    @SerialName("talk_id") val talkId: String,
    val score: Int,
    val total: Int,
    @SerialName("completed_at") val completedAt: Double? = null,
    @SerialName("was_first_completion") val wasFirstCompletion: Boolean = false,
)
