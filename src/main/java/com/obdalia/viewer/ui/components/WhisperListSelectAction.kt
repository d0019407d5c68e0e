/*
 * Click action that hands its stored whisper to onSelect when the row is tapped.
 */
package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.Whisper

internal class WhisperListSelectAction(
    private val onSelect: (Whisper) -> Unit,
    private val whisper: Whisper,
) : () -> Unit {
    override fun invoke() {
        onSelect(whisper)
    }
}
