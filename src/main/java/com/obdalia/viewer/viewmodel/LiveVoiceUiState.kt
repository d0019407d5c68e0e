package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.LiveVoiceInfo

/**
 * The current live voice broadcast for the watched talk (null when off / offline)
 * and whether THIS user is listening.
 */
data class LiveVoiceUiState(
    val liveVoice: LiveVoiceInfo? = null,
    val isListening: Boolean = false
)
