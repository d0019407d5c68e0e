/*
 * Outgoing message text with an optional slide id, serialized under the keys message_text and
 * slide_id.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    @SerialName("message_text") val messageText: String,
    @SerialName("slide_id") val slideId: String? = null,
)
