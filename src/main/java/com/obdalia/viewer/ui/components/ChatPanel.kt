package com.obdalia.viewer.ui.components

import androidx.compose.runtime.Composable
import com.obdalia.viewer.data.model.ChatMessage

/** One group chat message: its sender and text. */
@Composable
fun ChatBubble(message: ChatMessage) {
    MessageBubble(message.senderName, message.content)
}
