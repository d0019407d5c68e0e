/*
 * Serializable pairing of a quiz completion with an optional streak, which becomes null when the
 * JSON omits it.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizCompleteResponse(
    val completion: QuizCompletion,
    val streak: Streak? = null,
)
