/*
 * Shows the join form or the viewer, decided by one remembered session id. While the id is null
 * the join form is shown. A successful join stores the trimmed id, which swaps in ViewerScreen,
 * and its onLeave callback sets the id back to null, which shows the form again.
 */
package com.obdalia.viewer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.ui.screens.ViewerScreen

/**
 * The first screen asks for a session id; joining opens the viewer, and leaving it comes back here.
 */
@Composable
fun AppRoot() {
    // remember keeps the id across recompositions of AppRoot only. It is not rememberSaveable, so
    // the id is not restored after the activity is recreated.
    var sessionId by remember { mutableStateOf<String?>(null) }
    // A delegated var cannot be smart cast, so the id is copied into a local val; this lets the
    // else branch pass it as a non-null String.
    val current = sessionId
    if (current == null) {
        JoinSessionScreen(onJoin = { sessionId = it })
    } else {
        ViewerScreen(sessionId = current, onLeave = { sessionId = null })
    }
}

@Composable
private fun JoinSessionScreen(onJoin: (String) -> Unit) {
    // The typed text and the error message belong to this form alone; neither reaches AppRoot
    // until a join succeeds.
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Join a session", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Each keystroke clears the error, so the red outline and supporting text go away as
            // soon as the user edits. supportingText is null when there is no error, so no empty
            // slot is laid out.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; error = null },
                label = { Text("Session ID") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                modifier = Modifier.fillMaxWidth(),
            )
            // A blank id is refused here, so the viewer never opens without one.
            Button(
                onClick = {
                    val id = input.trim()
                    if (id.isEmpty()) error = "Enter a session ID" else onJoin(id)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Join") }
        }
    }
}
