/*
 * Renders a bottom panel, half the available height, whose body switches among AI assist, audio
 * playback, group chat and private messaging according to a tab index shared with the caller. The
 * class holds view models and state objects it receives from outside. It reads the session, group
 * and voice states during composition, so changes to them recompose the panel. It writes only to
 * showPanel and selectedTab: closing clears the first, and the private-messaging fallback points
 * the second at the chat tab.
 */
package com.obdalia.viewer.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.ui.components.AiAssistPanel
import com.obdalia.viewer.ui.components.AudioPlayerPanel
import com.obdalia.viewer.ui.components.GroupPanel
import com.obdalia.viewer.ui.components.GroupVoiceBar
import com.obdalia.viewer.ui.components.WhisperPanel
import com.obdalia.viewer.viewmodel.AiAssistViewModel
import com.obdalia.viewer.viewmodel.AudioViewModel
import com.obdalia.viewer.viewmodel.GroupUiState
import com.obdalia.viewer.viewmodel.GroupViewModel
import com.obdalia.viewer.viewmodel.GroupVoiceUiState
import com.obdalia.viewer.viewmodel.GroupVoiceViewModel
import com.obdalia.viewer.viewmodel.SessionUiState
import com.obdalia.viewer.viewmodel.WhisperViewModel

// ==========================================
// Panel Content (animated slide-up)
// ==========================================

internal class ViewerScreenPanelContent(
    private val sessionId: String,
    private val groupViewModel: GroupViewModel,
    private val aiViewModel: AiAssistViewModel,
    private val audioViewModel: AudioViewModel,
    private val whisperViewModel: WhisperViewModel,
    private val showPanel: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val groupState: State<GroupUiState>,
    private val groupVoiceViewModel: GroupVoiceViewModel,
    private val groupVoiceState: State<GroupVoiceUiState>,
    private val uiState: State<SessionUiState>,
) {
    /**
     * Declared on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content lambda. fillMaxHeight(0.5f) takes half of the incoming maximum
     * height, so on a parent allowing 800 dp the panel is 400 dp tall. Only the top corners are
     * rounded, and the clip comes before background, so the surface colour follows that shape.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() =
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(MaterialTheme.colorScheme.surface),
        ) {
            // Every tab body below uses Modifier.weight(1f), which is available because it sits
            // directly in this Column; it takes whatever height the close row leaves.
            Column {
                // Close button row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This only clears the shared flag; hiding the panel is left to whatever
                    // observes showPanel.
                    TextButton(onClick = { showPanel.value = false }) {
                        Text("\u25BE Close")
                    }
                }

                // Panel content based on selected tab
                when (BottomTab.entries[selectedTab.intValue]) {
                    // When the slide list is empty, slide 1 is sent. Otherwise currentSlideIndex
                    // must be a valid index into slides, or the lookup throws.
                    BottomTab.AI -> {
                        val slideNumber = if (uiState.value.slides.isNotEmpty()) {
                            // Sends the slide's own number rather than its position: with slide
                            // numbers 3, 4, 5 and currentSlideIndex 1, the result is 4.
                            uiState.value.slides[uiState.value.currentSlideIndex].slideNumber
                        } else {
                            1
                        }
                        // The talk title is null whenever currentTalk is null.
                        AiAssistPanel(
                            sessionId = sessionId,
                            slideNumber = slideNumber,
                            talkId = uiState.value.currentTalkId,
                            talkTitle = uiState.value.currentTalk?.title,
                            viewModel = aiViewModel,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Gets the same session and current talk id as the AI tab, but no slide
                    // number.
                    BottomTab.AUDIO -> {
                        AudioPlayerPanel(
                            sessionId = sessionId,
                            talkId = uiState.value.currentTalkId,
                            viewModel = audioViewModel,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // The voice bar appears only while the group state has a current group with a
                    // non-null groupId. The join callback captures that id at composition time.
                    // Mute and leave take no argument.
                    BottomTab.CHAT -> {
                        // Voice controls, shown only while the user is in a group
                        groupState.value.currentGroup?.groupId?.let { groupId ->
                            GroupVoiceBar(
                                voice = groupVoiceState.value,
                                onJoin = { groupVoiceViewModel.join(groupId) },
                                onToggleMute = { groupVoiceViewModel.toggleMute() },
                                onLeave = { groupVoiceViewModel.leave() },
                            )
                        }
                        // Unlike the voice bar, the chat panel is shown whether or not a group is
                        // set.
                        GroupPanel(
                            sessionId = sessionId,
                            viewModel = groupViewModel,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // Private messages are scoped to a group, so this tab needs a current group id
                    // before it can show anything useful.
                    BottomTab.WHISPER -> {
                        // Read once into a local so the null check and the later use see the same
                        // value.
                        val groupId = groupState.value.currentGroup?.groupId
                        if (groupId != null) {
                            // The member list comes from the same group state snapshot as the id.
                            WhisperPanel(
                                groupId = groupId,
                                members = groupState.value.members,
                                viewModel = whisperViewModel,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // Fallback when there is no group: an explanatory message, plus a
                            // button that redirects the user to the chat tab.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Uses onSurfaceVariant so the hint reads as secondary against the
                                // panel surface.
                                Text(
                                    "Join a study group first to use private messaging.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center,
                                )
                                // The Chat tab holds the group dialog.
                                TextButton(onClick = {
                                    selectedTab.intValue = BottomTab.CHAT.ordinal
                                    groupViewModel.showGroupDialog()
                                }) {
                                    // Sets the tab by ordinal, matching how the when above indexes
                                    // BottomTab.entries, then asks the group view model to open
                                    // its dialog.
                                    Text("Join a Group")
                                }
                            }
                        }
                    }
                }
            }
        }
}
