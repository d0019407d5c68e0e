package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message in a whisper; the text travels under message_text, as it is sent.
 */
@Serializable
data class WhisperMessage(
    @SerialName("message_id") val messageId: String,
    @SerialName("whisper_id") val whisperId: String? = null,
    @SerialName("sender_id") val senderId: String? = null,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("message_text") val messageText: String,
    @SerialName("created_at") val createdAt: String? = null,
)
