package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.WhisperMessage

// -- Default content type lambda: every item has none --

internal object WhisperConversationItemNoContentType : (WhisperMessage) -> Nothing? {
    /**
     * Returning null for every message puts all messages under one shared content type.
     */
    override fun invoke(message: WhisperMessage): Nothing? = null
}
