package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.Whisper

// -- Default content type lambda: every item has none --

internal object WhisperListItemNoContentType : (Whisper) -> Nothing? {
    /**
     * Returning null for every whisper puts all rows under one shared content type.
     */
    override fun invoke(whisper: Whisper): Nothing? = null
}
