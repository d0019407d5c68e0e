package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

/**
 * Feedback text for a student's homework submission, with the language it is written in.
 */
@Serializable
data class HomeworkFeedback(
    val feedback: String,
    val language: String = "Bangla",
)
