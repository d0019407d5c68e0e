/*
 * Draws the AI tab from AiAssistViewModel.uiState and sends every action back to the view model:
 * persona choice, whole-slide summary, translation, clearing and follow-ups. The panel redraws
 * from whatever state the view model publishes next. Menu and dialog visibility, loading and
 * errors all live in that state rather than in local remember, so the view model decides when they
 * open and close. Summary and translation use the sessionId, slideNumber and talk fields the
 * caller passes in.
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
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.data.model.AiMessage
import com.obdalia.viewer.viewmodel.AiAssistViewModel
import com.obdalia.viewer.viewmodel.AiPersona

/** Languages offered for translation: the code sent to the backend and the name shown. */
private val translateLanguages = listOf(
    "en" to "English", "es" to "Spanish", "fr" to "French", "de" to "German",
    "pt" to "Portuguese", "it" to "Italian", "zh" to "Chinese", "ja" to "Japanese",
)

/**
 * The AI tab: persona, summary and translation of the current slide, the answer about a selected
 * region with its follow-up chat, and errors.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun AiAssistPanel(
    sessionId: String,
    slideNumber: Int,
    talkId: String?,
    talkTitle: String?,
    viewModel: AiAssistViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the panel on each new uiState value. Every flag read below
    // (isLoading, showPersonaPicker, showTranslateDialog, errorMessage, regionId) comes from this
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Box anchors the DropdownMenu to the persona chip, so the menu opens below it
            // rather than at the Row's corner.
            Box {
                AssistChip(onClick = viewModel::showPersonaPicker, label = { Text("Persona: ${state.persona.label}") })
                DropdownMenu(expanded = state.showPersonaPicker, onDismissRequest = viewModel::dismissPersonaPicker) {
                    // There is one item per AiPersona entry, and the current persona is bold.
                    // onClick only calls setPersona, so the menu closes only once the view model
                    // sets showPersonaPicker back to false.
                    AiPersona.entries.forEach { persona ->
                        DropdownMenuItem(
                            text = { Text(persona.label, fontWeight = if (persona == state.persona) FontWeight.Bold else FontWeight.Normal) },
                            onClick = { viewModel.setPersona(persona) },
                        )
                    }
                }
            }
            // The current slide and the possibly null talk id and title are passed through
            // unchanged; the panel does not check them.
            AssistChip(
                onClick = { viewModel.summarizeFullSlide(sessionId, slideNumber, talkId, talkTitle) },
                label = { Text("Summarize") },
            )
            AssistChip(onClick = viewModel::showTranslateDialog, label = { Text("Translate") })
            // Clear is offered only while the conversation has messages.
            if (state.chatMessages.isNotEmpty()) {
                TextButton(onClick = viewModel::clearResult) { Text("Clear") }
            }
        }
        if (state.isLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        state.errorMessage?.let { ErrorRow(it, viewModel::dismissError) }
        val messages = state.chatMessages
        val listState = rememberNewestInView(messages.size)
        // The hint needs both an empty list and no request in flight, so it does not show while
        // the first answer is loading.
        if (messages.isEmpty() && !state.isLoading) {
            Text(
                "Select a region of the slide with the AI button, or summarize the whole slide.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        }
        // weight(1f) gives the list the leftover height, which keeps the follow-up input pinned at
        // the bottom of the column.
        LazyColumn(state = listState, modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are addressed by index. The contentType wrapper maps index i to the content
            // type of messages[i], and itemContent draws message i. No key is given, so rows are
            // identified by position. The casts are unchecked, hence the suppression on the
            // function.
            items(
                count = messages.size,
                contentType = AiConversationItemContentType(AiConversationItemNoContentType.INSTANCE, messages) as (Int) -> Any?,
                itemContent = AiConversationItemContent(messages) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
        // Follow-ups go to the last queried region, so they wait for one.
        MessageInput("Ask a follow-up", "Ask", enabled = state.regionId != null && !state.isLoading, onSend = viewModel::sendFollowUp)
    }
    // The dialog sits outside the Column, so it takes no space in the layout. On a pick it is
    // dismissed before translateFullSlide is called, so it closes while the translation loads.
    if (state.showTranslateDialog) {
        TranslateDialog(
            onSelect = { code ->
                viewModel.dismissTranslateDialog()
                viewModel.translateFullSlide(sessionId, slideNumber, code)
            },
            onDismiss = viewModel::dismissTranslateDialog,
        )
    }
}

/**
 * confirmButton is empty because each language button acts as the confirm. Cancel and a tap
 * outside both call onDismiss.
 */
@Composable
private fun TranslateDialog(onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Translate slide to", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Each pair is split into code and name: the name is shown and the code is sent.
                // For example, tapping "Spanish" calls onSelect("es").
                translateLanguages.forEach { (code, name) ->
                    TextButton(onClick = { onSelect(code) }, modifier = Modifier.fillMaxWidth()) {
                        Text(name, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
    )
}

/** One message of the AI conversation; the student's own are tinted with the primary colour. */
@Composable
fun AiMessageBubble(message: AiMessage) {
    // Only the exact role "user" counts as the student's; any other role, including an unknown
    // one, is labelled "AI" and drawn on surfaceVariant.
    val mine = message.role == "user"
    MessageBubble(
        if (mine) "You" else "AI",
        message.content,
        if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
    )
}
