/*
 * Holds small building blocks shared by the panels: a list state that follows new items, an error
 * row, a message input with its own draft, and a message bubble. Each piece keeps only its own UI
 * state and reports actions through callbacks.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A list state that scrolls to the newest of [count] items whenever one is added. */
@Composable
internal fun rememberNewestInView(count: Int): LazyListState {
    val listState = rememberLazyListState()
    // LaunchedEffect is keyed on count, so every change to the item count restarts the scroll.
    // With 5 items it animates to index 4. A count of 0 is skipped because there is no index -1 to
    // scroll to.
    LaunchedEffect(count) { if (count > 0) listState.animateScrollToItem(count - 1) }
    return listState
}

/** A panel's error with its Dismiss button. */
@Composable
internal fun ErrorRow(error: String, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

/** A one-line text field and its send button, which stays off while the text is blank. */
@Composable
internal fun MessageInput(placeholder: String, action: String, enabled: Boolean = true, onSend: (String) -> Unit) {
    // The draft lives in this composable's remembered state, so callers see only the text at the
    // moment of sending.
    var draft by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            placeholder = { Text(placeholder) },
            singleLine = true,
            enabled = enabled,
            modifier = Modifier.weight(1f),
        )
        // The text is trimmed before it is sent, so "  hi " arrives as "hi". The draft is then
        // cleared. Because the button is off for blank drafts, onSend never receives an empty
        // string.
        TextButton(onClick = { onSend(draft.trim()); draft = "" }, enabled = enabled && draft.isNotBlank()) { Text(action) }
    }
}

/** One message: its sender above its text, on a rounded tint. */
@Composable
internal fun MessageBubble(sender: String, text: String, tint: Color = MaterialTheme.colorScheme.surfaceVariant) {
    // The background is drawn before the padding is applied, so the tint fills the full width and
    // the 10 dp inset applies only to the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(tint, RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        Text(sender, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
