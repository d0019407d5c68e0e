/*
 * Shows a group's private chats and switches between two views based on whether the state holds an
 * active whisper: a list of whispers, or one whisper's messages with a send field. Everything
 * shown comes from the view model's uiState, and every action goes back to the view model. Loading
 * and live events start once per group. A create dialog, controlled by state.showCreateDialog,
 * lets the user pick members and an optional name.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.data.model.GroupMember
import com.obdalia.viewer.data.model.WhisperMessage
import com.obdalia.viewer.viewmodel.WhisperViewModel

/**
 * The Private tab: the group's whispers, creating one from chosen members, and the open whisper's
 * messages, which arrive live.
 */
@Composable
fun WhisperPanel(groupId: String, members: List<GroupMember>, viewModel: WhisperViewModel, modifier: Modifier = Modifier) {
    // Collecting the state means any view-model update recomposes the panel.
    val state by viewModel.uiState.collectAsState()
    // Keyed on groupId, the effect runs once per group. A new groupId cancels the old run and
    // starts loading and listening for the new group.
    LaunchedEffect(groupId) {
        viewModel.loadWhispers(groupId)
        viewModel.listenForWhisperEvents(groupId)
    }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Errors show above both views and stay until dismissed.
        state.error?.let { ErrorRow(it, viewModel::dismissError) }
        val active = state.activeWhisper
        if (active == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Private chats", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The group's members are handed to the view model here, which is where the
                // dialog's availableMembers list comes from.
                TextButton(onClick = { viewModel.showCreateDialog(members) }) { Text("New private chat") }
            }
            val whispers = state.whispers
            // The empty message waits until loading has finished, so it doesn't flash while
            // whispers are still arriving.
            if (whispers.isEmpty() && !state.isLoading) {
                Text("No private chats yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val itemContent = WhisperListItemContent(whispers, viewModel::selectWhisper)
                items(
                    count = whispers.size,
                    key = WhisperListItemKey({ it.whisperId }, whispers),
                    contentType = WhisperListItemContentType(WhisperListItemNoContentType, whispers),
                ) { i -> itemContent.invoke(this, i) }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::backToList) { Text("Back") }
                Text(
                    active.name ?: active.members.joinToString(", ", transform = WhisperMemberNameLabel),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            val messages = state.messages
            // The conversation list follows the newest message as the count grows.
            val listState = rememberNewestInView(messages.size)
            LazyColumn(state = listState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val itemContent = WhisperConversationItemContent(messages)
                items(
                    count = messages.size,
                    key = WhisperConversationItemKey({ it.messageId }, messages),
                    contentType = WhisperConversationItemContentType(WhisperConversationItemNoContentType, messages),
                ) { i -> itemContent.invoke(this, i) }
            }
            MessageInput("Private message", "Send", onSend = viewModel::sendMessage)
        }
    }
    // The dialog sits outside the Column, so it opens over whichever view is showing.
    if (state.showCreateDialog) {
        // Because name is remembered inside the if, it leaves composition when the dialog closes,
        // so each opening starts with an empty name.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = viewModel::dismissCreateDialog,
            title = { Text("New private chat", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name (optional)") }, singleLine = true)
                    state.availableMembers.forEach { member ->
                        val checked = member.userId in state.selectedMemberIds
                        // The whole row is toggleable and the Checkbox has no handler of its own,
                        // so a tap anywhere on the row toggles the member exactly once.
                        Row(
                            modifier = Modifier.fillMaxWidth().toggleable(checked, onValueChange = { viewModel.toggleMember(member.userId) }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null)
                            // Members without a name are listed by their user ID.
                            Text(member.userName ?: member.userId)
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.createWhisper(groupId, name.trim().ifEmpty { null }) },
                    enabled = state.selectedMemberIds.isNotEmpty(),
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissCreateDialog) { Text("Cancel") } },
        )
    }
}

/** One private message: its sender and text. */
@Composable
fun WhisperBubble(message: WhisperMessage) {
    // The sender falls back from name to ID. If both are null the label is empty.
    MessageBubble(message.senderName ?: message.senderId ?: "", message.messageText)
}
