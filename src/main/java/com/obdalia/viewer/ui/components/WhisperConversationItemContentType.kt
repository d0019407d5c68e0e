/*
 * Returns a lazy-list content type per index by passing the message at that index to contentType.
 */
package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.WhisperMessage

internal class WhisperConversationItemContentType(
    private val contentType: (WhisperMessage) -> Any?,
    private val items: List<WhisperMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
