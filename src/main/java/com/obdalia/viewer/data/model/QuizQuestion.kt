package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Single quiz question. */
@Serializable
data class QuizQuestion(
    @SerialName("q") val question: String,
    val options: List<String>,
    @SerialName("correct_index") val correctIndex: Int,
    val explain: String? = null,
)
