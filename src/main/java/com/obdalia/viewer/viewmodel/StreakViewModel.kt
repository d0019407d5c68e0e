package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.data.model.Streak
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads and records the Daily Streak.
 * Records a streak event once per app launch (on first session open), and
 * refreshes the streak on demand. When the count goes up, justIncreased is
 * set for 2 seconds, then cleared again.
 */
class StreakViewModel(
    private val api: ObdaLiaApi,
    private val identityStore: IdentityStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(StreakUiState())
    val uiState: StateFlow<StreakUiState> = _uiState.asStateFlow()

    private var recordedThisLaunch = false

    /**
     * Called once per app launch (or first session open). Records the streak
     * event and stores the returned status.
     * Never shows an error to the student — silent on failure.
     */
    fun recordOnSessionOpen() {
        if (recordedThisLaunch) return
        val token = identityStore.getSessionToken()
        // Returns without setting the flag, so a later call made once a token exists can still
        // record.
        if (token.isNullOrBlank()) return

        // Set before launching, so a second call made while the request is still running returns
        // early, and a failed request is not retried during this launch.
        recordedThisLaunch = true
        viewModelScope.launch {
            try {
                // Counts as 0 when nothing has loaded yet. For example, a first response of 3 sets
                // justIncreased.
                val before = _uiState.value.streak?.currentStreak ?: 0
                val streak = api.recordStreakEvent()
                val didIncrease = streak.currentStreak > before
                _uiState.value = _uiState.value.copy(
                    streak = streak,
                    justIncreased = didIncrease,
                )
                if (didIncrease) {
                    delay(2000L)
                    // Copies the current value, so any changes load() made during the delay are
                    // kept.
                    _uiState.value = _uiState.value.copy(justIncreased = false)
                }
            } catch (e: Exception) {
                // Silent — never disrupt the student's session.
            }
        }
    }

    /**
     * Refreshes the streak silently.
     */
    fun load() {
        val token = identityStore.getSessionToken()
        if (token.isNullOrBlank()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val streak = api.getStreak()
                _uiState.value = _uiState.value.copy(
                    streak = streak,
                    isLoading = false,
                )
            } catch (e: Exception) {
                // Clears isLoading on failure too, leaving the previous streak in place.
                _uiState.value = _uiState.value.copy(isLoading = false)
                // Silent — streak is not on the critical path.
            }
        }
    }
}
