/*
 * Builds the viewer's top-bar action buttons from session, streak, annotation, AI, bookmark,
 * offline-pack and stroke-replay state. Each button treats the current slide as the entry at
 * currentSlideIndex in the uiState slide list, so buttons that need a slide are disabled or do
 * nothing when that index is out of range. Clicks go to the view models or to the platform share
 * helper. The only state written here is replayLoadedForKey, which records the talk and slide a
 * replay was started for. Talk-specific buttons appear only once a talk is selected, and the
 * offline and replay buttons only when that talk is not live.
 */
package com.obdalia.viewer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.PlatformShare
import com.obdalia.viewer.ui.components.HomeworkCheckActionButton
import com.obdalia.viewer.viewmodel.AiAssistUiState
import com.obdalia.viewer.viewmodel.AiAssistViewModel
import com.obdalia.viewer.viewmodel.AnnotationUiState
import com.obdalia.viewer.viewmodel.AnnotationViewModel
import com.obdalia.viewer.viewmodel.ClassPackUiState
import com.obdalia.viewer.viewmodel.ClassPackViewModel
import com.obdalia.viewer.viewmodel.QuizViewModel
import com.obdalia.viewer.viewmodel.SavedSlidesUiState
import com.obdalia.viewer.viewmodel.SavedSlidesViewModel
import com.obdalia.viewer.viewmodel.SessionUiState
import com.obdalia.viewer.viewmodel.StreakUiState
import com.obdalia.viewer.viewmodel.StrokeReplayUiState
import com.obdalia.viewer.viewmodel.StrokeReplayViewModel

/**
 * Implements the row-scoped composable function type; the top bar's actions invoke an instance
 * with their row scope. State is read through State holders inside invoke, so changes recompose the
 * buttons.
 */
internal class ViewerTopBarActions(
    private val annotationViewModel: AnnotationViewModel,
    private val aiViewModel: AiAssistViewModel,
    private val savedSlidesViewModel: SavedSlidesViewModel,
    private val sessionId: String,
    private val uiState: State<SessionUiState>,
    private val platformShare: PlatformShare,
    private val api: ObdaLiaApi,
    private val quizViewModel: QuizViewModel,
    private val classPackViewModel: ClassPackViewModel,
    private val replayState: State<StrokeReplayUiState>,
    private val strokeReplayViewModel: StrokeReplayViewModel,
    private val streakState: State<StreakUiState>,
    private val annotationState: State<AnnotationUiState>,
    private val aiState: State<AiAssistUiState>,
    private val savedState: State<SavedSlidesUiState>,
    private val classPackState: State<ClassPackUiState>,
    private val replayLoadedForKey: MutableState<String?>,
) : @Composable (RowScope) -> Unit {

    /**
     * Emits the buttons in a fixed left-to-right order. The row scope is received but no RowScope
     * modifiers are used, so the caller's row places each child.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        val actionButtonSpacing = 4.dp
        // takeIf turns a streak of zero into null, so neither the badge nor its spacer is shown;
        // with currentStreak 3 the badge shows 3.
        val streak = streakState.value.streak?.takeIf { it.currentStreak > 0 }
        if (streak != null) {
            StreakBadge(
                streak.currentStreak,
                streakState.value.justIncreased,
            )
            // The gap is added only after the badge, so the buttons keep their own IconButton
            // spacing when there is no streak.
            Spacer(Modifier.width(actionButtonSpacing))
        }

        // The icon stays the same whatever the drawing mode is; each press only asks the view
        // model to flip it.
        IconButton(
            onClick = annotationViewModel::toggleDrawingMode,
        ) {
            Icon(Icons.Default.Edit, contentDescription = "Annotate")
        }

        // Region AI
        IconButton(
            onClick = aiViewModel::toggleRegionSelection,
        ) {
            Icon(Icons.Default.AutoAwesome, contentDescription = "Ask AI about a region")
        }

        // Bookmark save
        val currentSlide = uiState.value.slides.getOrNull(uiState.value.currentSlideIndex)
        // Computed once per composition for the slide shown now. When there is no current slide,
        // the button below is disabled, so this flag then only affects the icon drawn.
        val isSaved = currentSlide?.slideNumber in savedState.value.savedSlideNumbers
        IconButton(
            onClick = {
                currentSlide?.let { slide ->
                    savedSlidesViewModel.toggle(sessionId, slide.slideNumber)
                }
            },
            enabled = currentSlide != null,
        ) {
            // The icon, description and tint all follow the same flag. For example, if slide 4 is
            // in savedSlideNumbers, it shows a filled bookmark tinted with the primary colour.
            val icon = if (isSaved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder
            val desc = if (isSaved) "Remove bookmark" else "Bookmark slide"
            Icon(
                icon,
                contentDescription = desc,
                tint = if (isSaved) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
            )
        }

        // The slide is looked up again at click time rather than captured during composition.
        // Enabling depends only on the list being non-empty, so an out-of-range index makes the
        // click return silently. For session "abc", slide 7, the download name is "abc-slide7".
        IconButton(
            onClick = {
                val slide = uiState.value.slides.getOrNull(uiState.value.currentSlideIndex) ?: return@IconButton
                platformShare.downloadImage(
                    api.slideImageUrl(sessionId, slide.slideNumber, uiState.value.currentTalkId),
                    "$sessionId-slide${slide.slideNumber}",
                )
            },
            enabled = uiState.value.slides.isNotEmpty(),
        ) {
            Icon(Icons.Default.Download, contentDescription = "Download slide")
        }

        // Quiz on the current talk (hidden until a talk is selected)
        if (uiState.value.currentTalk != null) {
            // Visibility is keyed on currentTalk, but the click uses currentTalkId. If that id is
            // null, the press does nothing.
            IconButton(onClick = { uiState.value.currentTalkId?.let(quizViewModel::open) }) {
                Icon(Icons.Default.Quiz, contentDescription = "Quiz")
            }
        }

        // Takes no arguments, so it receives none of the state held by this class.
        HomeworkCheckActionButton()

        // Offline copy of a talk that is no longer live
        val currentTalkForSave = uiState.value.currentTalk
        // The offline copy is offered only for a selected talk that is not live.
        if (currentTalkForSave != null && !currentTalkForSave.isLive) {
            val talkIdForSave = uiState.value.currentTalkId
            // A null talk id counts as not saved, but the click then does nothing. The button is
            // also disabled while a pack is loading, which prevents a second download from
            // starting.
            val isSaved = talkIdForSave != null &&
                talkIdForSave in classPackState.value.savedTalks
            IconButton(
                onClick = { talkIdForSave?.let(classPackViewModel::download) },
                enabled = !classPackState.value.isLoading && !isSaved,
            ) {
                Icon(
                    if (isSaved) Icons.Default.CloudDone else Icons.Default.CloudDownload,
                    contentDescription = if (isSaved) "Saved for offline" else "Save for offline",
                )
            }
        }

        // Same condition as the offline button, so replay appears and disappears together with it.
        if (currentTalkForSave != null && !currentTalkForSave.isLive) {
            IconButton(
                onClick = {
                    val talkId = uiState.value.currentTalkId ?: return@IconButton
                    val slide = uiState.value.slides.getOrNull(uiState.value.currentSlideIndex) ?: return@IconButton
                    if (replayState.value.isLoaded) {
                        // replayState decides the direction of the toggle. When a replay is
                        // loaded, it is reset and the recorded key is cleared.
                        strokeReplayViewModel.reset()
                        replayLoadedForKey.value = null
                    } else {
                        // Loads strokes for the current talk and slide and records the key as
                        // talkId, a colon, then the slide number; talk "t1", slide 3 gives "t1:3".
                        strokeReplayViewModel.load(talkId, slide.slideNumber)
                        replayLoadedForKey.value = "$talkId:${slide.slideNumber}"
                    }
                },
            ) {
                val isLoaded = replayState.value.isLoaded
                Icon(
                    if (isLoaded) Icons.Default.Stop else Icons.Default.Replay,
                    contentDescription = if (isLoaded) "Stop replay" else "Replay strokes",
                )
            }
        }

        // The shared link is built only from the session id. The title falls back from the talk
        // title to the session alias and then to the bare session id.
        IconButton(
            onClick = {
                val slideUrl = "https://slides.example/$sessionId"
                platformShare.shareText(
                    slideUrl,
                    uiState.value.currentTalk?.title
                        ?: uiState.value.session?.alias
                        ?: sessionId,
                )
            },
        ) {
            Icon(Icons.Default.Share, contentDescription = "Share")
        }
    }
}
