package com.obdalia.viewer.viewmodel

/** In-group voice room state. */
data class GroupVoiceUiState(
    val inVoice: Boolean = false,
    val muted: Boolean = false,
    val participants: List<VoiceParticipant> = emptyList(),
    val error: String? = null,
)
