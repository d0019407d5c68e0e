package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.ChatMessage
import com.obdalia.viewer.data.model.Group
import com.obdalia.viewer.data.model.GroupMember

// -------------------------------------------------------------------------
// UI state
// -------------------------------------------------------------------------

data class GroupUiState(
    val groups: List<Group> = emptyList(),
    val currentGroup: Group? = null,
    val members: List<GroupMember> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isConnected: Boolean = false,
    val showGroupDialog: Boolean = false,
    val filterBySlide: Boolean = false,
    val error: String? = null,
)
