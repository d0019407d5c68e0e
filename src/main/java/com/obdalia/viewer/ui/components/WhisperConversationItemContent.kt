/*
 * Draws one conversation row of a lazy list by rendering the message at the given index as a
 * WhisperBubble.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obdalia.viewer.data.model.WhisperMessage

internal class WhisperConversationItemContent(
    private val items: List<WhisperMessage>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        WhisperBubble(message)
    }
}
