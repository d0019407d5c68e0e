/*
 * Shows one session's slides with annotation, stroke-replay, AI, audio, group, voice and quiz
 * features layered around them, all driven by view-model state that Koin injects. The screen
 * collects each view model's state flow, and keyed LaunchedEffects push slide, talk, group and
 * audio-position changes back into the view models that depend on them. Layout runs top to bottom
 * as an optional prepare-progress bar, the slide area with its overlays, reactions, replay
 * controls, thumbnails, the live-listen bar and a tab bar. A quiz dialog and a sliding bottom
 * panel sit on top of that column. The top-bar actions and the panel get the same State holders,
 * so they read and write the values this screen renders.
 */
package com.obdalia.viewer.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obdalia.viewer.data.model.Talk
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.PlatformShare
import com.obdalia.viewer.ui.components.DrawingOverlay
import com.obdalia.viewer.ui.components.LiveListenBar
import com.obdalia.viewer.ui.components.QuizDialog
import com.obdalia.viewer.ui.components.RegionSelectionOverlay
import com.obdalia.viewer.ui.components.StrokeReplayCanvas
import com.obdalia.viewer.ui.components.StrokeReplayControls
import com.obdalia.viewer.ui.components.ZoomableSlideViewer
import com.obdalia.viewer.viewmodel.AiAssistViewModel
import com.obdalia.viewer.viewmodel.AnnotationViewModel
import com.obdalia.viewer.viewmodel.AudioViewModel
import com.obdalia.viewer.viewmodel.ClassPackViewModel
import com.obdalia.viewer.viewmodel.GroupViewModel
import com.obdalia.viewer.viewmodel.GroupVoiceViewModel
import com.obdalia.viewer.viewmodel.LiveVoiceViewModel
import com.obdalia.viewer.viewmodel.QuizViewModel
import com.obdalia.viewer.viewmodel.SavedSlidesViewModel
import com.obdalia.viewer.viewmodel.SessionViewModel
import com.obdalia.viewer.viewmodel.StreakViewModel
import com.obdalia.viewer.viewmodel.StrokeReplayViewModel
import com.obdalia.viewer.viewmodel.WhisperViewModel
import org.koin.compose.koinInject

/**
 * Every collaborator defaults to koinInject(), so callers normally pass only sessionId and
 * onLeave, and a caller can still supply its own instances.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScreen(
    sessionId: String,
    onLeave: () -> Unit,
    viewModel: SessionViewModel = koinInject(),
    groupViewModel: GroupViewModel = koinInject(),
    aiViewModel: AiAssistViewModel = koinInject(),
    audioViewModel: AudioViewModel = koinInject(),
    annotationViewModel: AnnotationViewModel = koinInject(),
    whisperViewModel: WhisperViewModel = koinInject(),
    api: ObdaLiaApi = koinInject(),
    share: PlatformShare = koinInject(),
    savedSlidesViewModel: SavedSlidesViewModel = koinInject(),
    strokeReplayViewModel: StrokeReplayViewModel = koinInject(),
    streakViewModel: StreakViewModel = koinInject(),
    quizViewModel: QuizViewModel = koinInject(),
    classPackViewModel: ClassPackViewModel = koinInject(),
    liveVoiceViewModel: LiveVoiceViewModel = koinInject(),
    groupVoiceViewModel: GroupVoiceViewModel = koinInject()
) {
    // Several states are kept both as holder and as delegated value, because the remembered
    // helpers below take the State objects and read the current value on each use instead of a
    // snapshot from the composition that built them.
    val sessionStateHolder = viewModel.uiState.collectAsState()
    val sessionState by sessionStateHolder
    val groupStateHolder = groupViewModel.uiState.collectAsState()
    val groupState by groupStateHolder
    // The panel's visibility and tab live here as MutableState so the panel content can close
    // itself or switch tabs by writing to them; selectedTab stores a BottomTab ordinal and starts
    // at 0.
    val showPanelState = remember { mutableStateOf(false) }
    var showPanel by showPanelState
    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab by selectedTabState
    val aiStateHolder = aiViewModel.uiState.collectAsState()
    val aiState by aiStateHolder
    val liveVoiceState by liveVoiceViewModel.uiState.collectAsState()
    val groupVoiceStateHolder = groupVoiceViewModel.uiState.collectAsState()
    val annotationStateHolder = annotationViewModel.uiState.collectAsState()
    val annotationState by annotationStateHolder
    val savedSlidesStateHolder = savedSlidesViewModel.uiState.collectAsState()
    val strokeReplayStateHolder = strokeReplayViewModel.uiState.collectAsState()
    val strokeReplayState by strokeReplayStateHolder
    // Shared with the top-bar actions; null means no replay key is recorded, and closing the
    // replay controls resets it to null.
    val replayLoadedForKeyState = remember { mutableStateOf<String?>(null) }
    var replayLoadedForKey by replayLoadedForKeyState
    val streakStateHolder = streakViewModel.uiState.collectAsState()
    val quizState by quizViewModel.uiState.collectAsState()
    val classPackStateHolder = classPackViewModel.uiState.collectAsState()
    val classPackState by classPackStateHolder
    // Built once per sessionId. Because it holds State holders rather than values, it stays
    // current across recompositions without being rebuilt, and it is only replaced when the
    // session id changes.
    val topBarActions = remember(sessionId) {
        ViewerTopBarActions(
            annotationViewModel, aiViewModel, savedSlidesViewModel, sessionId, sessionStateHolder, share, api,
            quizViewModel, classPackViewModel, strokeReplayStateHolder, strokeReplayViewModel, streakStateHolder,
            annotationStateHolder, aiStateHolder, savedSlidesStateHolder, classPackStateHolder, replayLoadedForKeyState,
        )
    }

    // Runs when the screen enters composition and again whenever sessionId changes, which cancels
    // the previous run; the calls execute in the order written inside one coroutine, so
    // recordOnSessionOpen follows load.
    LaunchedEffect(sessionId) {
        viewModel.loadSession(sessionId)
        groupViewModel.loadGroups(sessionId)
        audioViewModel.loadRecordings(sessionId)
        savedSlidesViewModel.loadForSession(sessionId)
        streakViewModel.load()
        streakViewModel.recordOnSessionOpen()
    }

    // Saved strokes follow the selected group and slide; live strokes follow the group.
    val annotationGroupId = groupState.currentGroup?.groupId
    // getOrNull turns an empty slide list or an index past the end into null, which makes the
    // effect below skip loading instead of throwing.
    val annotationSlideId = sessionState.slides.getOrNull(sessionState.currentSlideIndex)?.slideId
    LaunchedEffect(annotationGroupId, annotationSlideId) {
        // Both ids are needed, so nothing loads until a group is chosen and a slide exists;
        // changing either key cancels the previous run and loads for the new pair.
        if (annotationGroupId != null && annotationSlideId != null) {
            annotationViewModel.loadAnnotations(annotationGroupId, annotationSlideId)
        }
    }
    // Keyed on the group alone so moving between slides does not restart the listener; a null
    // group starts nothing.
    LaunchedEffect(annotationGroupId) {
        annotationGroupId?.let(annotationViewModel::listenForAnnotationEvents)
    }

    // Sync stroke replay to slide changes
    val currentSlideIndex = sessionState.currentSlideIndex
    val currentTalkId = sessionState.currentTalkId
    // When strokes finish loading after the slide was already selected, fire
    // onSlideChanged once so the replay snaps to the right slide.
    val replayLoaded = strokeReplayState.isLoaded
    // replayLoaded is a key so this reruns when loading completes even if the slide has not
    // changed; for example, with index 3 already selected, finishing the load reruns it and passes
    // that slide's slideNumber, not the index 3.
    LaunchedEffect(currentSlideIndex, currentTalkId, replayLoaded) {
        if (strokeReplayState.isLoaded) {
            sessionState.slides.getOrNull(sessionState.currentSlideIndex)?.let {
                strokeReplayViewModel.onSlideChanged(it.slideNumber)
            }
        }
    }

    // Sync slide changes from audio player
    LaunchedEffect(Unit) {
        // Registered once for the screen's lifetime. sessionState is a delegated local, so the
        // lambda reads the State on each call and sees the current slides; with slide numbers 1, 2
        // and 5, a callback for 5 selects index 2, and an unknown number gives -1 and is ignored.
        audioViewModel.setSlideChangeCallback { slideNumber ->
            val idx = sessionState.slides.indexOfFirst { it.slideNumber == slideNumber }
            if (idx >= 0) viewModel.selectSlide(idx)
        }
    }

    // Watch the active talk for live voice
    val activeTalkId = sessionState.activeTalkId
    // Reruns each time the active talk id changes and hands the current value to watchTalk.
    LaunchedEffect(activeTalkId) {
        liveVoiceViewModel.watchTalk(sessionState.activeTalkId)
    }

    // Sync stroke replay to audio playback position
    val audioState by audioViewModel.uiState.collectAsState()
    // Restarts on every change of play state or position, but syncs only while audio plays and a
    // replay is loaded; the position in seconds becomes milliseconds, so 12.5 becomes 12500, and
    // toLong drops any fraction below a millisecond.
    LaunchedEffect(audioState.isPlaying, audioState.currentTimeSec) {
        if (audioState.isPlaying && strokeReplayState.isLoaded) {
            strokeReplayViewModel.syncToAudio(
                (audioState.currentTimeSec * 1000).toLong()
            )
        }
    }

    // The title shows the talk picker, falling back from the session alias to the raw sessionId,
    // and the back arrow calls onLeave directly.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TalkPicker(
                        sessionName = sessionState.session?.alias ?: sessionId,
                        talks = sessionState.talks,
                        currentTalkId = sessionState.currentTalkId,
                        onSelect = viewModel::selectTalk
                    )
                },
                actions = { topBarActions.invoke(this) },
                navigationIcon = {
                    IconButton(onClick = onLeave) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Leave")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Children stack vertically, and only the slide area takes weight, so it fills
            // whatever height the fixed-size rows leave.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) {
                // Prepare progress bar
                if (classPackState.isLoading && classPackState.progressTotal > 0) {
                    // The progressTotal > 0 guard keeps the division defined; 3 of 12 items
                    // completed shows a bar at 0.25.
                    LinearProgressIndicator(
                        progress = { classPackState.progressCompleted.toFloat() / classPackState.progressTotal },
                        modifier = Modifier.fillMaxWidth().height(3.dp)
                    )
                }

                // Slide viewer (majority of screen)
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Slides win over the other states, so a reload that sets isLoading or error
                    // keeps showing existing slides; loading, error and the waiting text appear
                    // only while the list is empty.
                    if (sessionState.slides.isNotEmpty()) {
                        val currentSlide = sessionState.slides[sessionState.currentSlideIndex]
                        // The URL includes the current talk id, so switching talks changes the
                        // image even when the slide number stays the same.
                        val imageUrl = api.slideImageUrl(sessionId, currentSlide.slideNumber, sessionState.currentTalkId)

                        ZoomableSlideViewer(imageUrl = imageUrl)

                        // Drawing overlay, shown in drawing mode or while strokes exist
                        if (annotationState.isDrawingMode || annotationState.strokes.isNotEmpty()) {
                            // Later children of this Box draw above earlier ones, so the drawing
                            // layer sits over the slide image, and existing strokes remain visible
                            // after drawing mode ends.
                            DrawingOverlay(annotationViewModel = annotationViewModel)
                        }

                        // Stroke replay canvas overlay
                        if (strokeReplayState.isLoaded) {
                            // Added after the drawing overlay, so replayed strokes draw above live
                            // annotations.
                            StrokeReplayCanvas(
                                replayState = strokeReplayState,
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        // Region selection overlay for AI Assist
                        if (aiState.isSelectingRegion) {
                            // A completed selection sends the query and then opens the panel on
                            // the AI tab.
                            RegionSelectionOverlay(
                                onRegionSelected = { rect ->
                                    val slide = sessionState.slides[sessionState.currentSlideIndex]
                                    aiViewModel.queryRegion(
                                        sessionId = sessionId,
                                        slideNumber = slide.slideNumber,
                                        x = rect.x, y = rect.y,
                                        width = rect.width, height = rect.height,
                                        talkId = sessionState.currentTalkId,
                                        talkTitle = sessionState.currentTalk?.title
                                    )
                                    showPanel = true
                                    selectedTab = BottomTab.AI.ordinal
                                }
                            )
                        }

                        // Navigation arrows (hidden in drawing mode and region selection)
                        if (sessionState.slides.isNotEmpty() && !annotationState.isDrawingMode && !aiState.isSelectingRegion) {
                            // The arrows are left out while drawing or selecting a region, so
                            // their buttons never sit on top of those overlays and take their
                            // touches.
                            Row(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // With 10 slides, index 0 disables Previous, and index 9 (size -
                                // 1) disables Next.
                                IconButton(
                                    onClick = { viewModel.previousSlide() },
                                    enabled = sessionState.currentSlideIndex > 0
                                ) {
                                    Icon(Icons.Default.ChevronLeft, contentDescription = "Previous")
                                }
                                // Next is enabled only while the index is below size - 1, so the
                                // last slide cannot advance past the list.
                                IconButton(
                                    onClick = { viewModel.nextSlide() },
                                    enabled = sessionState.currentSlideIndex < sessionState.slides.size - 1
                                ) {
                                    Icon(Icons.Default.ChevronRight, contentDescription = "Next")
                                }
                            }

                            // Slide indicator
                            Text(
                                text = "${sessionState.currentSlideIndex + 1} / ${sessionState.slides.size}",
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(8.dp)
                                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color.White,
                                fontSize = 12.sp
                            )
                        }
                    } else if (sessionState.isLoading) {
                        // Shown only while no slides have arrived and a load is in progress.
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    } else if (sessionState.error != null) {
                        // The error message is shown as is, and Retry calls the same loadSession
                        // as the first effect.
                        ErrorContent(
                            message = sessionState.error!!,
                            onRetry = { viewModel.loadSession(sessionId) },
                            modifier = Modifier.align(Alignment.Center)
                        )
                    } else {
                        // Reached when there are no slides, no load is running and no error is
                        // set.
                        Text(
                            "Waiting for slides...",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Emoji reactions row — one-way send only, no feed
                if (groupState.currentGroup != null && sessionState.slides.isNotEmpty()) {
                    // Shown only with a group and slides; each tap sends the reaction string as a
                    // group message tagged with the current slideId, or null if the index has no
                    // slide.
                    ReactionsRow { emoji ->
                        val slide = sessionState.slides.getOrNull(sessionState.currentSlideIndex)
                        groupViewModel.sendMessage(emoji, slide?.slideId)
                    }
                }

                // Stroke replay controls (inline, below slide viewer)
                if (strokeReplayState.isLoaded) {
                    // Play/pause reads isPlaying at click time to choose the call, and onSeek
                    // passes the control's progress value straight to the view model.
                    StrokeReplayControls(
                        state = strokeReplayState,
                        onPlayPause = {
                            if (strokeReplayState.isPlaying) {
                                strokeReplayViewModel.pause()
                            } else {
                                strokeReplayViewModel.play()
                            }
                        },
                        onSeek = { progress -> strokeReplayViewModel.seek(progress) },
                        onClose = {
                            strokeReplayViewModel.reset()
                            replayLoadedForKey = null
                        }
                    )
                }

                // Thumbnails strip (horizontal)
                if (sessionState.slides.isNotEmpty()) {
                    // Every thumbnail uses the same URL builder as the main image, so the strip
                    // follows talk switches, and tapping one selects that index.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().height(80.dp).padding(vertical = 4.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        itemsIndexed(sessionState.slides) { index, slide ->
                            ThumbnailItem(
                                url = api.slideImageUrl(sessionId, slide.slideNumber, sessionState.currentTalkId),
                                selected = index == sessionState.currentSlideIndex,
                                onClick = { viewModel.selectSlide(index) }
                            )
                        }
                    }
                }

                // Bottom bar: live listen bar + nav bar
                LiveListenBar(
                    state = liveVoiceState,
                    onStartListening = { liveVoiceViewModel.startListening() },
                    onStopListening = { liveVoiceViewModel.stopListening() },
                )

                // Rendered as part of the column, not the Scaffold's bottomBar, so the sliding
                // panel overlay below can cover it.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 2.dp
                ) {
                    // Tapping the open tab closes the panel, any other tab opens it
                    val toggleTab: (Int) -> Unit = { tab ->
                        if (showPanel && selectedTab == tab) {
                            // Only reached when the panel is open on this very tab; a tap on the
                            // stored tab while the panel is hidden takes the else branch and
                            // reopens it.
                            showPanel = false
                        } else {
                            // The tab is set before the panel is shown, so an opening panel
                            // already has the right tab.
                            selectedTab = tab
                            showPanel = true
                        }
                    }
                    // Each item opens the panel on its BottomTab entry. Other code, such as the
                    // region-selection handler, opens the panel the same way.
                    NavigationBarItem(
                        selected = showPanel && selectedTab == BottomTab.CHAT.ordinal,
                        onClick = { toggleTab(BottomTab.CHAT.ordinal) },
                        icon = { Icon(Icons.Default.Person, contentDescription = null) },
                        label = { Text("Group") }
                    )
                    // selected requires the panel to be open, so no item is highlighted while the
                    // panel is hidden even though selectedTab keeps its last value.
                    NavigationBarItem(
                        selected = showPanel && selectedTab == BottomTab.AI.ordinal,
                        onClick = { toggleTab(BottomTab.AI.ordinal) },
                        icon = { Icon(Icons.Default.Info, contentDescription = null) },
                        label = { Text("AI") }
                    )
                    NavigationBarItem(
                        selected = showPanel && selectedTab == BottomTab.AUDIO.ordinal,
                        onClick = { toggleTab(BottomTab.AUDIO.ordinal) },
                        icon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
                        label = { Text("Audio") }
                    )
                    // Unlike the three items above, this one takes its icon and label from the
                    // enum entry.
                    NavigationBarItem(
                        selected = showPanel && selectedTab == BottomTab.WHISPER.ordinal,
                        onClick = { toggleTab(BottomTab.WHISPER.ordinal) },
                        icon = { Icon(BottomTab.WHISPER.icon, contentDescription = null) },
                        label = { Text(BottomTab.WHISPER.label) }
                    )
                }
            }

            // Quiz dialog overlay
            QuizDialog(
                state = quizState,
                onAnswer = { quizViewModel.answer(it) },
                onNext = { quizViewModel.next() },
                onDismiss = { quizViewModel.close() },
            )

            // Bottom panel overlay
            AnimatedVisibility(
                visible = showPanel,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                // Arguments are positional, so their order must match the panel's parameter list.
                // The panel closes itself and switches tabs through the state holders.
                val panel = remember(sessionId) {
                    // Remembered per sessionId and given State holders, so the same panel object
                    // keeps reading live values while it is hidden and shown; the view models and
                    // holders are passed in the order the panel's constructor expects.
                    ViewerScreenPanelContent(sessionId, groupViewModel, aiViewModel, audioViewModel, whisperViewModel, showPanelState, selectedTabState, groupStateHolder, groupVoiceViewModel, groupVoiceStateHolder, sessionStateHolder)
                }
                // Content is invoked with the panel as receiver, inside the AnimatedVisibility
                // scope that slides it in from below by its full height.
                with(panel) { Content() }
            }
        }
    }
}

/**
 * Stacks a warning icon, the message and a Retry button, centered horizontally; the caller decides
 * where the whole column sits.
 */
@Composable
private fun ErrorContent(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
        Text(message, modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
fun ThumbnailItem(url: String, selected: Boolean, onClick: () -> Unit) {
    // The selection ring comes from layering: the box is filled with this color, and when
    // selected, 2dp of padding insets the image so a ring of the primary color shows around it.
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else Color.DarkGray
    // Each thumbnail is 100dp wide and takes the strip's height; the padding comes before
    // clickable, so the click area is the area inside that padding.
    Box(
        modifier = Modifier
            .width(100.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(6.dp))
            .background(borderColor)
            .padding(if (selected) 2.dp else 0.dp)
            .clickable(onClick = onClick)
    ) {
        // Crop fills the fixed tile whatever the slide's aspect ratio, and the inner 4dp clip
        // stays inside the outer 6dp corners.
        AsyncImage(
            model = url,
            contentDescription = "Thumbnail",
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Shows the current talk's title over the session name, marks live talks, and opens a menu to
 * switch talks only when there is more than one talk to switch to.
 */
@Composable
private fun TalkPicker(
    sessionName: String,
    talks: List<Talk>,
    currentTalkId: String?,
    onSelect: (String) -> Unit
) {
    // null when currentTalkId is null or matches no talk; then only the session name shows, with
    // no subtitle and no live badge.
    val currentTalk = talks.find { it.id == currentTalkId }
    // Menu open state is local to this composable and resets to closed on every selection or
    // dismissal.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Only clickable when there is more than one talk to switch to
        Row(
            modifier = (if (talks.size > 1) Modifier.clickable { expanded = true } else Modifier)
                .padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // fill = false lets the titles take only the width they need, and with maxLines = 1 a
            // long title gives way before it can push the badge or arrow off the bar.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(
                    currentTalk?.title ?: sessionName,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The session name moves to a smaller gray second line only when a talk title
                // takes the first line.
                if (currentTalk != null) {
                    Text(
                        sessionName,
                        color = Color.Gray,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
            // The badge needs a matched talk whose isLive flag is set.
            if (currentTalk != null && currentTalk.isLive) {
                Spacer(Modifier.width(8.dp))
                LiveBadge()
            }
            // The arrow shows only when the row is also clickable, so the affordance matches the
            // behavior.
            if (talks.size > 1) {
                Icon(
                    Icons.Default.ArrowDropDown,
                    contentDescription = "Switch talk",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        // Items appear in the list's order; the current talk is bold, and choosing any item, even
        // the current one, closes the menu and calls onSelect with its id.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            talks.forEach { talk ->
                DropdownMenuItem(
                    text = {
                        Text(
                            talk.title,
                            fontWeight = if (talk.id == currentTalkId) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelect(talk.id)
                    }
                )
            }
        }
    }
}

/**
 * A fixed 20dp-high pill with 10dp corners, so the ends are fully round, holding the bold "LIVE"
 * text.
 */
@Composable
private fun LiveBadge() {
    Surface(
        modifier = Modifier.height(20.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0x33EF4444)
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("LIVE", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Internal rather than private, so it can be used outside this file within the module; active only
 * picks the first of two container colors, and the count is shown as its plain decimal string.
 */
@Composable
internal fun StreakBadge(count: Int, active: Boolean) {
    Surface(
        modifier = Modifier.height(28.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(if (active) 0x55F59E0B else 0x33F59E0B)
    ) {
        // Horizontal padding plus a small spacer keep the symbol and count together and centered
        // vertically in the 28dp pill.
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("\uD83D\uDD25", fontSize = 14.sp)
            Spacer(Modifier.width(4.dp))
            Text(
                count.toString(),
                color = Color(0xFFD97706),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Draws a fixed set of reaction buttons spread evenly across the width; it sends nothing itself
 * and only reports which string was tapped.
 */
@Composable
private fun ReactionsRow(onReact: (String) -> Unit) {
    // The list is rebuilt on each composition; its order is the left-to-right order of the
    // buttons, and each entry is exactly the text passed to onReact.
    val reactions = listOf(
        "\uD83D\uDC4D", "\uD83E\uDD14", "\uD83D\uDE4B",
        "\uD83D\uDCA1", "\uD83D\uDC4F", "\uD83D\uDE05"
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each Surface captures its own emoji, so a tap reports that button's string even though
        // all buttons share one callback.
        reactions.forEach { emoji ->
            Surface(
                onClick = { onReact(emoji) },
                modifier = Modifier.size(44.dp, 32.dp),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ) {
                // Centering keeps each glyph in the middle of its fixed 44 by 32dp pill, whatever
                // the glyph's own width.
                Box(contentAlignment = Alignment.Center) {
                    Text(emoji, fontSize = 18.sp)
                }
            }
        }
    }
}
