package com.obdalia.viewer.viewmodel

/**
 * Offline-save state: the talk being downloaded with its progress, and the talks already saved.
 */
data class ClassPackUiState(
    val isLoading: Boolean = false,
    val talkId: String? = null,
    val progressCompleted: Int = 0,
    val progressTotal: Int = 0,
    val message: String? = null,
    val error: String? = null,
    val savedTalks: Set<String> = emptySet(),
)
