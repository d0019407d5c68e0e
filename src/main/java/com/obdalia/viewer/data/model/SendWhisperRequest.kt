/*
 * Outgoing whisper carrying only message text, serialized under the key message_text.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendWhisperRequest(
    @SerialName("message_text") val messageText: String,
)
