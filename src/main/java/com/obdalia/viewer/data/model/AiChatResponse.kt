/*
 * Holds a decoded AI chat reply, with optional chat id, message history and count alongside the
 * reply text.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only response has no default, so decoding fails when that key is absent.
 */
@Serializable
data class AiChatResponse(
    @SerialName("chat_id") val chatId: String? = null,
    val response: String,
    val messages: List<AiMessage>? = null,
    @SerialName("message_count") val messageCount: Int? = null
)
