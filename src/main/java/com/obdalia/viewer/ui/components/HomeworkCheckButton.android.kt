/*
 * Takes a homework photo with the camera and shows AI feedback on it in a dialog. The icon button
 * launches a camera preview capture, and a non-null bitmap opens the dialog in the Reviewing
 * state. A LaunchedEffect keyed on that state compresses the bitmap to JPEG off the main thread
 * and posts it through the API, then moves the state to Result or Error. The dialog draws
 * whichever state is current. Got it, dismiss and Retake all close the dialog and reset the state
 * to Idle.
 */
package com.obdalia.viewer.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.currentKoinScope

@Composable
fun HomeworkCheckActionButton() {
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the API is looked up again only when that scope changes, not on
    // every recomposition.
    val api = remember(scope) { scope.get<ObdaLiaApi>() }
    val coroutineScope = rememberCoroutineScope()
    var state by remember { mutableStateOf<HomeworkState>(HomeworkState.Idle) }
    var sheetOpen by remember { mutableStateOf(false) }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
    ) { bitmap ->
        if (bitmap != null) {
            // A null bitmap means no photo came back, so the dialog and state stay as they were.
            sheetOpen = true
            state = HomeworkState.Reviewing(bitmap)
        }
    }

    // Upload the captured photo as JPEG whenever a new one is under review
    LaunchedEffect(state) {
        // The effect restarts on every state change, but only Reviewing does work; moving to
        // Result, Error or Idle restarts it as a no-op.
        val current = state
        if (current is HomeworkState.Reviewing) {
            // Compression runs on the Default dispatcher so large bitmaps don't block the UI
            // thread; 85 is the JPEG quality on the 0 to 100 scale of Bitmap.compress.
            val bytes = withContext(Dispatchers.Default) {
                java.io.ByteArrayOutputStream().use { out ->
                    current.bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                    out.toByteArray()
                }
            }
            // runCatching would also catch the CancellationException raised when the state leaves
            // Reviewing, so it must be rethrown below; otherwise a dismissed dialog would be
            // overwritten with an Error state.
            runCatching { api.submitHomeworkCheck(bytes) }
                .onSuccess { feedback ->
                    state = HomeworkState.Result(current.bitmap, feedback.feedback)
                }
                .onFailure { e ->
                    // A cancelled upload (the photo was dismissed or retaken) is no failure.
                    if (e is CancellationException) throw e
                    // An exception with no message falls back to fixed text, so the dialog never
                    // shows "null".
                    state = HomeworkState.Error(
                        current.bitmap,
                        e.message ?: "Could not get feedback",
                    )
                }
        }
    }

    // TakePicturePreview takes no input, so null is passed; the result arrives in the callback
    // above.
    IconButton(onClick = { cameraLauncher.launch(null) }) {
        Text(text = "📷", fontSize = 22.sp)
    }

    if (sheetOpen) {
        AlertDialog(
            onDismissRequest = {
                sheetOpen = false
                state = HomeworkState.Idle
            },
            confirmButton = {
                Button(onClick = {
                    sheetOpen = false
                    state = HomeworkState.Idle
                }) { Text("Got it") }
            },
            dismissButton = {
                if (state is HomeworkState.Error || state is HomeworkState.Result) {
                    // Resetting to Idle before relaunching cancels any running effect, and the
                    // next photo sets Reviewing again, which starts a fresh upload.
                    TextButton(onClick = {
                        sheetOpen = false
                        state = HomeworkState.Idle
                        cameraLauncher.launch(null)
                    }) { Text("Retake") }
                }
            },
            title = { Text("Homework check") },
            text = {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val current = state
                    // Every state except Idle carries the photo, so it stays visible above the
                    // spinner, the feedback or the error.
                    val bitmap = when (current) {
                        is HomeworkState.Reviewing -> current.bitmap
                        is HomeworkState.Result -> current.bitmap
                        is HomeworkState.Error -> current.bitmap
                        else -> null
                    }
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .clip(RoundedCornerShape(10.dp)),
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    when (current) {
                        is HomeworkState.Reviewing -> {
                            // The spinner stays until the effect replaces Reviewing with Result or
                            // Error, or until the dialog is closed.
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator()
                                    Spacer(Modifier.height(8.dp))
                                    Text(text = "Asking the AI…", fontSize = 12.sp)
                                }
                            }
                        }
                        is HomeworkState.Result -> {
                            // The feedback text is shown as returned by the API, with no trimming
                            // or formatting.
                            Text(
                                text = current.feedback,
                                fontSize = 14.sp,
                            )
                        }
                        is HomeworkState.Error -> {
                            // Both the thrown message and the fallback text are shown after this
                            // fixed prefix.
                            Text(
                                text = "Couldn't get feedback: ${current.message}",
                                fontSize = 13.sp,
                            )
                        }
                        else -> {}
                    }
                }
            },
        )
    }
}
