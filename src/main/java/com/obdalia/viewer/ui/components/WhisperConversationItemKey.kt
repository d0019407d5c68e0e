/*
 * Returns a lazy-list key per index by passing the message at that index to key.
 */
package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.WhisperMessage

internal class WhisperConversationItemKey(
    private val key: (WhisperMessage) -> Any,
    private val items: List<WhisperMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
