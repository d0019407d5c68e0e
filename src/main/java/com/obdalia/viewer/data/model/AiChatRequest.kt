/*
 * Chat request body: personaPrompt is serialized as "system_prompt", and the fingerprint and
 * prompt default to null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiChatRequest(
    val message: String,
    @SerialName("user_fingerprint") val userFingerprint: String? = null,
    @SerialName("system_prompt") val personaPrompt: String? = null,
)
