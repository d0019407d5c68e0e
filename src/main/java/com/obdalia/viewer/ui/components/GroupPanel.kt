/*
 * Draws the Group tab from GroupViewModel.uiState. The header shows the current group's name as a
 * switcher, its join code and a New / Join button. The body shows either a hint, when there is no
 * group, or the member list, the chat and a message input. The create-or-join dialog opens on a
 * view model flag: creating passes sessionId and a name, while joining passes the code typed in.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.data.model.ChatMessage
import com.obdalia.viewer.viewmodel.GroupViewModel

/**
 * The Group tab: the selected study group's members and chat, switching between groups, and
 * creating or joining one.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GroupPanel(sessionId: String, viewModel: GroupViewModel, modifier: Modifier = Modifier) {
    val state by viewModel.uiState.collectAsState()
    // The group picker's open state is local, unlike the group dialog, whose visibility is kept in
    // the view model.
    var pickerOpen by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        val group = state.currentGroup
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The switcher is enabled only with two or more groups, since with zero or one
                // there is nothing to switch to.
                TextButton(onClick = { pickerOpen = true }, enabled = state.groups.size > 1) {
                    Text(group?.groupName ?: "No study group", fontWeight = FontWeight.Bold)
                }
                // Picking a group closes the menu first, then calls selectGroup.
                DropdownMenu(expanded = pickerOpen, onDismissRequest = { pickerOpen = false }) {
                    state.groups.forEach { g ->
                        DropdownMenuItem(text = { Text(g.groupName) }, onClick = { pickerOpen = false; viewModel.selectGroup(g) })
                    }
                }
            }
            group?.joinCode?.let { Text("Code: $it", style = MaterialTheme.typography.labelMedium) }
            TextButton(onClick = viewModel::showGroupDialog) { Text("New / Join") }
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { ErrorRow(it, viewModel::dismissError) }
        // With no current group, only the hint is shown, so this panel offers no message input and
        // never calls sendMessage without a group.
        if (group == null) {
            Text(
                "Create a study group or join one with its code to chat with classmates.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        } else {
            // Each member is shown by name, or by user id when the name is null. maxLines = 2 cuts
            // long member lists short.
            Text(
                "Members: " + state.members.joinToString(", ") { it.userName ?: it.userId },
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
            )
            val messages = state.messages
            val listState = rememberNewestInView(messages.size)
            LazyColumn(state = listState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items are addressed by index. The key wrapper maps index i to messages[i].id, so
                // rows keep their identity as messages arrive, and ids must be unique or
                // LazyColumn throws. The contentType and itemContent wrappers look up the same
                // list by index.
                items(
                    count = messages.size,
                    key = GroupMessageListItemKey({ message: Any? -> (message as ChatMessage).id }, messages) as (Int) -> Any,
                    contentType = GroupMessageListItemContentType(GroupMessageListItemNoContentType.INSTANCE, messages) as (Int) -> Any?,
                    itemContent = GroupMessageListItemContent(messages) as @Composable LazyItemScope.(Int) -> Unit,
                )
            }
            MessageInput("Message the group", "Send") { viewModel.sendMessage(it) }
        }
    }
    // The dialog is drawn outside the Column, so it takes no space in the layout.
    if (state.showGroupDialog) {
        GroupDialog(
            onCreate = { name -> viewModel.createGroup(sessionId, name) },
            onJoin = viewModel::joinGroup,
            onDismiss = viewModel::dismissGroupDialog,
        )
    }
}

/** Create a group by name (tab 0) or join one by its code (tab 1); a blank field sends nothing. */
@Composable
private fun GroupDialog(onCreate: (String) -> Unit, onJoin: (String) -> Unit, onDismiss: () -> Unit) {
    // The tab and the text are local to the dialog, and one text field serves both tabs. A name
    // typed under Create therefore becomes the join code if the user switches to Join.
    var selectedTab by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    // Confirming trims the text and calls the callback but does not dismiss the dialog. It stays
    // open until the view model clears showGroupDialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Study group", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                TabRow(selectedTabIndex = selectedTab) {
                    Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Create") })
                    Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Join") })
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(if (selectedTab == 0) "Group name" else "Join code") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { if (selectedTab == 0) onCreate(text.trim()) else onJoin(text.trim()) },
                enabled = text.isNotBlank(),
            ) { Text(if (selectedTab == 0) "Create" else "Join") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
