/*
 * One chat message; both role and content must be present for it to decode.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(
    val role: String,
    val content: String
)
