/*
 * Yields a content type per lazy-list index from the whisper at that index.
 */
package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.Whisper

internal class WhisperListItemContentType(
    private val contentType: (Whisper) -> Any?,
    private val items: List<Whisper>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
