/*
 * Snapshot of the streak, its load status and whether it just went up.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.Streak

data class StreakUiState(
    val streak: Streak? = null,
    val isLoading: Boolean = false,
    val justIncreased: Boolean = false,
)
