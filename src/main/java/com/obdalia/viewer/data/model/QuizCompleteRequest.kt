/*
 * Serializable request body holding two required integers, score and total.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizCompleteRequest(
    val score: Int,
    val total: Int
)
