/*
 * Fetches a talk's class pack from the API, stores it through the offline cache while publishing
 * progress, and exposes everything as one ClassPackUiState flow. The saved-talk set is read from
 * the cache once at construction, then kept in step locally on each successful download or
 * removal. The isLoading flag lets only one download run at a time.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.OfflineCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Download/remove a talk's offline class pack. */
class ClassPackViewModel(
    private val api: ObdaLiaApi,
    private val cache: OfflineCache
) : ViewModel() {
    private val _uiState = MutableStateFlow(ClassPackUiState())
    val uiState: StateFlow<ClassPackUiState> = _uiState.asStateFlow()

    init {
        _uiState.value = _uiState.value.copy(savedTalks = cache.listSavedTalks().toSet())
    }

    fun download(talkId: String) {
        // A second call during a download is ignored rather than starting a parallel one.
        if (_uiState.value.isLoading) return
        _uiState.value = _uiState.value.copy(
            isLoading = true, talkId = talkId, progressCompleted = 0, progressTotal = 0, message = null, error = null
        )
        viewModelScope.launch {
            try {
                val pack = api.getClassPack(talkId)
                val ok = cache.downloadClassPack(pack) { done, total ->
                    _uiState.value = _uiState.value.copy(progressCompleted = done, progressTotal = total)
                }
                // State is reread here because the progress callback replaced it during the
                // download.
                val cur = _uiState.value
                _uiState.value = cur.copy(
                    isLoading = false,
                    savedTalks = if (ok) cur.savedTalks + talkId else cur.savedTalks,
                    message = if (ok) "Saved for offline" else null,
                    error = if (!ok) "Some assets failed; try again" else null
                )
            } catch (e: Exception) {
                // On failure savedTalks stays unchanged and progress keeps its last values.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Save failed: ${e.message}")
            }
        }
    }

    fun remove(talkId: String) {
        cache.remove(talkId)
        _uiState.value = _uiState.value.copy(savedTalks = _uiState.value.savedTalks - talkId)
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null, error = null)
    }
}
