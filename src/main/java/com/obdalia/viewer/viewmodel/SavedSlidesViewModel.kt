/*
 * Keeps the set of saved slide numbers in step with the remote API and exposes it as a StateFlow.
 * loadForSession replaces the set from the server. toggle flips one number at once, then sends the
 * matching save or unsave call and undoes the flip if that call throws.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.data.model.SaveSlideRequest
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SavedSlidesViewModel(
    private val api: ObdaLiaApi,
    private val identityStore: IdentityStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SavedSlidesUiState())
    val uiState: StateFlow<SavedSlidesUiState> = _uiState.asStateFlow()

    private var currentSessionId: String? = null

    fun loadForSession(sessionId: String) {
        currentSessionId = sessionId
        val token = identityStore.getSessionToken()
        // Without a non-blank token the call returns before any state change, so isLoading and the
        // old set stay as they were.
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // Duplicate slide numbers collapse in the set, so entries 3, 3 and 5 give {3, 5}.
                val saved = api.getSavedSlides(sessionId)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    savedSlideNumbers = saved.map { it.slideNumber }.toSet(),
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message,
                )
            }
        }
    }

    fun toggle(sessionId: String, slideNumber: Int) {
        val token = identityStore.getSessionToken()
        if (token.isNullOrBlank()) return

        // The direction is fixed here, before the launch, so the request and any revert match the
        // flip the user saw: with {2, 4}, toggling 4 shows {2} and calls unsaveSlide.
        val wasSaved = slideNumber in _uiState.value.savedSlideNumbers
        // Optimistic update
        _uiState.value = _uiState.value.copy(
            savedSlideNumbers = if (wasSaved) {
                _uiState.value.savedSlideNumbers - slideNumber
            } else {
                _uiState.value.savedSlideNumbers + slideNumber
            },
        )

        viewModelScope.launch {
            try {
                if (wasSaved) {
                    api.unsaveSlide(sessionId, slideNumber)
                } else {
                    api.saveSlide(
                        SaveSlideRequest(
                            sessionId = sessionId,
                            slideNumber = slideNumber,
                        )
                    )
                }
            } catch (_: Exception) {
                // Revert on error
                _uiState.value = _uiState.value.copy(
                    savedSlideNumbers = if (wasSaved) {
                        // The revert edits the current set instead of restoring a snapshot, so
                        // changes made to other slides while this request ran are kept; a failed
                        // unsave of 4 turns {2} back into {2, 4}.
                        _uiState.value.savedSlideNumbers + slideNumber
                    } else {
                        _uiState.value.savedSlideNumbers - slideNumber
                    },
                )
            }
        }
    }
}
