/*
 * Yields a lazy-list key per index from the whisper at that index.
 */
package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.Whisper

internal class WhisperListItemKey(
    private val key: (Whisper) -> Any,
    private val items: List<Whisper>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
