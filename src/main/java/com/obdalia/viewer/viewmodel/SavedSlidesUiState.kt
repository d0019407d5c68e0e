/*
 * Immutable snapshot of which slide numbers are saved, plus load status and the last error.
 */
package com.obdalia.viewer.viewmodel

data class SavedSlidesUiState(
    val savedSlideNumbers: Set<Int> = emptySet(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
