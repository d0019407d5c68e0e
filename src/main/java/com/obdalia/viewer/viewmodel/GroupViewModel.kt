/*
 * Holds the state of a group chat screen as a StateFlow: the group list, the selected group, its
 * messages and members, loading and error flags, and whether the group dialog is shown. Loading
 * the groups selects the first one only when none is selected yet. Selecting, creating or joining
 * a group all end in connectToGroup, which fetches history and members in one coroutine and
 * collects live socket events in another, kept in wsJob. Failures become error text that stays
 * until dismissError clears it, and clearing the view model cancels the event collection and
 * disconnects the socket service.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.model.Group
import com.obdalia.viewer.data.model.GroupMember
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.data.websocket.ChatWebSocketService
import com.obdalia.viewer.data.websocket.WsEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupViewModel(
    private val api: ObdaLiaApi,
    private val wsService: ChatWebSocketService
) : ViewModel() {
    private val _uiState = MutableStateFlow(GroupUiState())
    val uiState: StateFlow<GroupUiState> = _uiState.asStateFlow()

    /**
     * Tracks only the live-event collection; the history load is not kept here, so it is guarded
     * by the groupId check instead of being cancelled.
     */
    private var wsJob: Job? = null

    fun loadGroups(sessionId: String) {
        viewModelScope.launch {
            try {
                val groups = api.getGroups(sessionId)
                _uiState.update { it.copy(groups = groups) }
                // A reload with a group already chosen keeps that choice rather than jumping back
                // to the first group.
                if (groups.isNotEmpty() && _uiState.value.currentGroup == null) {
                    selectGroup(groups.first())
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to load groups: ${e.message}") }
            }
        }
    }

    fun selectGroup(group: Group) {
        _uiState.update { it.copy(currentGroup = group) }
        connectToGroup(group.groupId)
    }

    private fun connectToGroup(groupId: String) {
        // Cancelled first so events from the previously selected group stop being appended once
        // the new collection starts.
        wsJob?.cancel()

        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }
                // Messages the socket appends from here on are live ones, kept when the history lands.
                val shown = _uiState.value.messages.size
                val history = api.getGroupMessages(groupId)
                // A members failure is tolerated as an empty list, while a history failure falls
                // through to the catch and sets an error.
                val members = try { api.getGroupMembers(groupId) } catch (_: Exception) { emptyList() }
                // A group left before its load ended must not fill the selected group's chat.
                if (_uiState.value.currentGroup?.groupId != groupId) return@launch

                // Example: with 3 messages held when loading began (shown = 3) and socket messages
                // m4 and m5 arriving during the load, where history already holds m5, the result
                // is history followed by m4; the 3 earlier messages are dropped.
                _uiState.update {
                    it.copy(
                        messages = history + it.messages.drop(shown).filter { m -> history.none { h -> h.id == m.id } },
                        members = members,
                        isLoading = false,
                        isConnected = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, error = "Failed to load messages: ${e.message}")
                }
            }
        }

        // Runs until cancelled or the flow ends; a chat message is appended as it arrives with no
        // id check, and event types not matched below are ignored.
        wsJob = viewModelScope.launch {
            wsService.observeEvents(groupId).collect { event ->
                when (event) {
                    is WsEvent.Chat -> {
                        _uiState.update { state ->
                            state.copy(messages = state.messages + event.message)
                        }
                    }
                    is WsEvent.MemberJoined -> {
                        _uiState.update { state ->
                            state.copy(members = state.members + GroupMember(
                                userId = event.userId,
                                userName = event.userName
                            ))
                        }
                    }
                    is WsEvent.MemberLeft -> {
                        // Removes every entry with that userId, so repeated entries for one user
                        // all go at once.
                        _uiState.update { state ->
                            state.copy(members = state.members.filter { it.userId != event.userId })
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    fun createGroup(sessionId: String, name: String) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }
                val group = api.createGroup(sessionId, name)
                _uiState.update {
                    it.copy(
                        groups = it.groups + group,
                        currentGroup = group,
                        isLoading = false,
                        showGroupDialog = false
                    )
                }
                // currentGroup was set in the update just above, so the stale-group check inside
                // connectToGroup passes for this group.
                connectToGroup(group.groupId)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, error = "Failed to create group: ${e.message}")
                }
            }
        }
    }

    fun joinGroup(joinCode: String) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }
                // A joined group is appended to groups without checking whether it is already
                // listed.
                val group = api.joinGroup(joinCode)
                _uiState.update {
                    it.copy(
                        groups = it.groups + group,
                        currentGroup = group,
                        isLoading = false,
                        showGroupDialog = false
                    )
                }
                connectToGroup(group.groupId)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, error = "Failed to join group: ${e.message}")
                }
            }
        }
    }

    /**
     * Adds nothing to messages here; the list only grows through socket Chat events or a history
     * load.
     */
    fun sendMessage(content: String, slideId: String? = null) {
        viewModelScope.launch {
            try {
                wsService.sendMessage(content, slideId)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to send: ${e.message}") }
            }
        }
    }

    fun showGroupDialog() {
        _uiState.update { it.copy(showGroupDialog = true) }
    }

    fun dismissGroupDialog() {
        _uiState.update { it.copy(showGroupDialog = false) }
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the collection before disconnecting; the history-loading coroutine ends with
        // viewModelScope itself.
        wsJob?.cancel()
        wsService.disconnect()
    }
}

/** The chat of a study group is the group view model under its other name. */
typealias ChatViewModel = GroupViewModel
