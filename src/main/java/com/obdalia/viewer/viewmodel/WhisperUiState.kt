/*
 * Immutable snapshot of the whisper screen: the whisper list, the open whisper and its messages,
 * loading and error state, and the create dialog's members and selected ids.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.GroupMember
import com.obdalia.viewer.data.model.Whisper
import com.obdalia.viewer.data.model.WhisperMessage

/**
 * Every field has a default of empty, false or null, so WhisperUiState() is a blank starting
 * state.
 */
data class WhisperUiState(
    val whispers: List<Whisper> = emptyList(),
    val activeWhisper: Whisper? = null,
    val messages: List<WhisperMessage> = emptyList(),
    val isLoading: Boolean = false,
    val showCreateDialog: Boolean = false,
    val availableMembers: List<GroupMember> = emptyList(),
    val selectedMemberIds: Set<String> = emptySet(),
    val error: String? = null,
)
