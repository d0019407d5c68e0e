/*
 * Serializable chat message record; the timestamp stays an unparsed string, and slideId and
 * groupId default to null when omitted.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val content: String,
    val senderName: String,
    val timestamp: String,
    val slideId: String? = null,
    val groupId: String? = null
)
