/*
 * Holds the state for a group's private conversations in one StateFlow of WhisperUiState, and
 * every change writes a copy of it. Network calls through api run in viewModelScope coroutines and
 * turn any exception into an error string. That string stays until dismissError clears it. Live
 * messages arrive only after listenForWhisperEvents, and they are kept only for the whisper set by
 * selectWhisper or createWhisper. The create flow runs showCreateDialog, then toggleMember, then
 * createWhisper, which needs at least one selected member.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obdalia.viewer.data.model.GroupMember
import com.obdalia.viewer.data.model.Whisper
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.data.websocket.ChatWebSocketService
import com.obdalia.viewer.data.websocket.WsEvent

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WhisperViewModel(
    private val api: ObdaLiaApi,
    private val wsService: ChatWebSocketService,
) : ViewModel() {

    /**
     * Each change reads the current value and writes a copy, so any field a call does not name
     * keeps its old value.
     */
    private val _uiState = MutableStateFlow(WhisperUiState())
    val uiState: StateFlow<WhisperUiState> = _uiState.asStateFlow()

    /**
     * Points to the one event collection started by the latest listenForWhisperEvents call.
     */
    private var wsListenerJob: Job? = null

    // --- Whisper list ---

    fun loadWhispers(groupId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val whispers = api.getWhispers(groupId)
                _uiState.value = _uiState.value.copy(
                    whispers = whispers,
                    isLoading = false,
                )
            } catch (e: Exception) {
                // On failure the earlier whispers list stays; only isLoading and error change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to load whispers: ${e.message}",
                )
            }
        }
    }

    // --- Active whisper ---

    fun selectWhisper(whisper: Whisper) {
        // activeWhisper is set before the request so the check below can see a switch. If the user
        // selects A and then B, A's late reply is not shown.
        _uiState.value = _uiState.value.copy(activeWhisper = whisper, isLoading = true)
        viewModelScope.launch {
            try {
                val messages = api.getWhisperMessages(whisper.whisperId)
                // Shown only if this whisper is still the open one.
                _uiState.value = _uiState.value.copy(
                    messages = if (_uiState.value.activeWhisper?.whisperId == whisper.whisperId) messages else _uiState.value.messages,
                    isLoading = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to load messages: ${e.message}",
                )
            }
        }
    }

    // --- WebSocket listener for messages in the active whisper ---

    fun listenForWhisperEvents(groupId: String) {
        // Cancelling first leaves a single collector, so repeated calls do not append each event
        // twice.
        wsListenerJob?.cancel()
        wsListenerJob = viewModelScope.launch {
            wsService.observeEvents(groupId).collect { event ->
                if (event is WsEvent.WhisperReceived) {
                    // Read at each event rather than once at launch, so the filter follows
                    // whichever whisper is open now.
                    val activeId = _uiState.value.activeWhisper?.whisperId
                    if (event.whisperId == activeId) {
                        // Appends in arrival order and does not check whether the message is
                        // already in the list.
                        _uiState.value = _uiState.value.copy(
                            messages = _uiState.value.messages + event.message,
                        )
                    }
                }
            }
        }
    }

    // --- Send message in active whisper ---

    fun sendMessage(text: String) {
        // With no open whisper, the call does nothing and sends no request.
        val whisper = _uiState.value.activeWhisper ?: return
        viewModelScope.launch {
            try {
                // The sent text is not added here; messages grows only through WhisperReceived
                // events or a reload.
                api.sendWhisperMessage(whisper.whisperId, text)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Failed to send: ${e.message}")
            }
        }
    }

    // --- Create whisper ---

    fun showCreateDialog(members: List<GroupMember>) {
        // Each opening starts with an empty selection.
        _uiState.value = _uiState.value.copy(
            showCreateDialog = true,
            availableMembers = members,
            selectedMemberIds = emptySet(),
        )
    }

    fun toggleMember(memberId: String) {
        val current = _uiState.value.selectedMemberIds
        // For selection {a}, toggling a gives {} and toggling b gives {a, b}.
        _uiState.value = _uiState.value.copy(
            selectedMemberIds = if (memberId in current) current - memberId else current + memberId,
        )
    }

    fun createWhisper(groupId: String, name: String? = null) {
        // Taken before launch, so toggles made while the request runs do not change what is sent.
        val selectedIds = _uiState.value.selectedMemberIds.toList()
        if (selectedIds.isEmpty()) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val whisper = api.createWhisper(groupId, selectedIds, name)
                // On success the new whisper is added and opened with no messages. On failure the
                // dialog and its selection remain.
                _uiState.value = _uiState.value.copy(
                    whispers = _uiState.value.whispers + whisper,
                    activeWhisper = whisper,
                    messages = emptyList(),
                    isLoading = false,
                    showCreateDialog = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to create whisper: ${e.message}",
                )
            }
        }
    }

    fun dismissCreateDialog() {
        _uiState.value = _uiState.value.copy(showCreateDialog = false)
    }

    // --- Navigate away ---

    fun backToList() {
        // The listener keeps running; the whispers list is unchanged.
        _uiState.value = _uiState.value.copy(activeWhisper = null, messages = emptyList())
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    override fun onCleared() {
        super.onCleared()
        // Stops event collection when the ViewModel is cleared.
        wsListenerJob?.cancel()
    }
}
