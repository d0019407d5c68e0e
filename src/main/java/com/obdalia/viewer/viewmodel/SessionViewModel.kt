/*
 * Keeps a viewer's session screen state in one StateFlow. loadSession fetches the session, its
 * talks and one talk's slides, picks a starting talk and slide, publishes the result, and then
 * starts a loop that refetches every 5 seconds. Each poll tick follows a presenter's talk switch
 * and jumps to newly added slides. The manual selectors write to the same state object. A tick
 * whose state snapshot was replaced while it was fetching is thrown away, so the user's choice
 * wins. selectTalk has no effect until loadSession has set a session id.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.model.Session
import com.obdalia.viewer.data.model.Talk
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SessionViewModel(private val api: ObdaLiaApi) : ViewModel() {

    /**
     * Every writer replaces the whole object through copy. Because of that, the poll loop can
     * detect concurrent changes with a reference comparison.
     */
    private val _uiState = MutableStateFlow(SessionUiState())
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()

    private var pollJob: Job? = null
    /**
     * Set by loadSession. selectTalk needs it to know which session to fetch slides for.
     */
    private var currentSessionId: String? = null
    // Tracks the last active talk id we observed, so we can detect changes
    // (presenter switches talks) and auto-advance the viewer.
    private var lastSeenActiveTalkId: String? = null

    fun loadSession(sessionId: String) {
        currentSessionId = sessionId
        // Resetting this means the first poll tick compares against the active talk that is
        // recorded below, not one from a previous session.
        lastSeenActiveTalkId = null
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val session = api.getSession(sessionId)
                // A failure to load talks is tolerated as an empty list. A failure in getSession
                // or getSlides instead falls through to the error branch.
                val talks = runCatching { api.getTalks(sessionId) }.getOrElse { emptyList() }

                // The session's own activeTalkId is preferred. The separate active-talk lookup is
                // only a fallback, and any error in it counts as no active talk.
                val activeTalkId = session.activeTalkId
                    ?: runCatching { api.getActiveTalk(sessionId)?.id }.getOrNull()
                // Prefer the active talk; otherwise fall back to the last talk.
                val initialTalk = if (activeTalkId != null) {
                    // If the active id is not in the talk list, initialTalk becomes null. It does
                    // not fall back to the last talk, and slides are then requested with a null
                    // talk id.
                    talks.firstOrNull { it.id == activeTalkId }
                } else {
                    talks.lastOrNull()
                }
                val initialTalkId = initialTalk?.id

                val slides = api.getSlides(sessionId, initialTalkId)
                val isLive = initialTalk?.isLive == true
                // A live talk opens at its newest slide, so 4 slides start at index 3. Otherwise
                // the view starts at index 0.
                val initialIndex = if (isLive && slides.isNotEmpty()) slides.lastIndex else 0

                lastSeenActiveTalkId = activeTalkId

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    session = session,
                    slides = slides,
                    talks = talks,
                    currentTalkId = initialTalkId,
                    activeTalkId = activeTalkId,
                    currentSlideIndex = initialIndex,
                    isLive = isLive,
                )
                // Polling starts only after a successful load.
                startPolling(sessionId)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "Failed to load session"
                )
            }
        }
    }

    /** Switches to the given talk and loads its slides. */
    fun selectTalk(talkId: String) {
        val state = _uiState.value
        // Reselecting the current talk, or an id missing from the talk list, does nothing.
        if (talkId == state.currentTalkId) return
        val talk = state.talks.firstOrNull { it.id == talkId } ?: return

        viewModelScope.launch {
            val sessionId = currentSessionId ?: return@launch
            try {
                val slides = api.getSlides(sessionId, talkId)
                val isLive = talk.isLive
                _uiState.value = _uiState.value.copy(
                    currentTalkId = talkId,
                    slides = slides,
                    currentSlideIndex = if (isLive && slides.isNotEmpty()) slides.lastIndex else 0,
                    isLive = isLive,
                )
            } catch (_: Exception) {
                // Keep the current state on failure.
            }
        }
    }

    private fun startPolling(sessionId: String) {
        // Cancelling first ensures at most one poll loop runs for this ViewModel.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                // The first refetch happens 5 seconds after loading. The delay is also where
                // cancellation stops the loop.
                delay(5_000)
                try {
                    // Re-fetch the session to pick up presenter talk switches
                    // and re-fetch talks to pick up newly created ones.
                    val session = runCatching { api.getSession(sessionId) }.getOrNull()
                    // If fetching talks fails, the list already shown is kept.
                    val talks = runCatching { api.getTalks(sessionId) }
                        .getOrElse { _uiState.value.talks }
                    val newActiveTalkId = session?.activeTalkId
                        ?: runCatching { api.getActiveTalk(sessionId)?.id }.getOrNull()

                    val state = _uiState.value
                    // Suppose the presenter moves from A to B while the viewer is on A: lastSeen
                    // is A, so this is true once. On later ticks lastSeen is B, so a manual return
                    // to A is not overridden.
                    val activeTalkChanged =
                        newActiveTalkId != null &&
                        newActiveTalkId != lastSeenActiveTalkId &&
                        newActiveTalkId != state.currentTalkId
                    // Auto-follow the active talk only if the presenter actually
                    // switched. Otherwise keep the current talk (respecting
                    // manual selections).
                    val nextTalkId = if (activeTalkChanged) newActiveTalkId else state.currentTalkId

                    // If this throws, the tick is skipped and lastSeenActiveTalkId stays
                    // unchanged. The switch is then detected again on the next tick.
                    val slides = api.getSlides(sessionId, nextTalkId)
                    // A talk or slide the user picked meanwhile wins: this tick is skipped.
                    if (_uiState.value !== state) continue
                    val wasAtLastSlide = state.slides.isNotEmpty() &&
                        state.currentSlideIndex == state.slides.lastIndex
                    // Only the slide counts are compared, not the slides' content.
                    val hadNewSlides = slides.size > state.slides.size

                    // A viewer on index 4 of 5 slides moves to index 6 when there are 7. A viewer
                    // on index 2 stays there. If the list shrinks to 2 slides, the index is
                    // clamped to 1. An empty list gives 0.
                    val nextIndex = when {
                        activeTalkChanged -> {
                            val activeTalk = talks.firstOrNull { it.id == newActiveTalkId }
                            if (activeTalk?.isLive == true) slides.lastIndex.coerceAtLeast(0) else 0
                        }
                        wasAtLastSlide && hadNewSlides -> slides.lastIndex.coerceAtLeast(0)
                        else -> state.currentSlideIndex.coerceIn(
                            0, (slides.lastIndex).coerceAtLeast(0)
                        )
                    }

                    // This is recorded only after the slides were fetched and the tick was not
                    // discarded.
                    lastSeenActiveTalkId = newActiveTalkId

                    // isLive is recomputed from the index, so an empty slide list (lastIndex -1,
                    // index 0) is never live.
                    _uiState.value = state.copy(
                        session = session ?: state.session,
                        slides = slides,
                        talks = talks,
                        currentTalkId = nextTalkId,
                        activeTalkId = newActiveTalkId,
                        currentSlideIndex = nextIndex,
                        isLive = nextIndex == slides.lastIndex,
                    )
                } catch (_: Exception) {
                    // Silently swallow poll failures — the next tick will retry.
                }
            }
        }
    }

    fun selectSlide(index: Int) {
        // Out-of-range indexes are ignored, and so is any index when the list is empty.
        if (index in _uiState.value.slides.indices) {
            _uiState.value = _uiState.value.copy(
                currentSlideIndex = index,
                isLive = index == _uiState.value.slides.lastIndex
            )
        }
    }

    /**
     * At the last slide this does nothing. Reaching the last slide marks the view live.
     */
    fun nextSlide() {
        val state = _uiState.value
        val next = state.currentSlideIndex + 1
        if (next < state.slides.size) {
            _uiState.value = state.copy(
                currentSlideIndex = next,
                isLive = next == state.slides.lastIndex
            )
        }
    }

    /**
     * Moving back always leaves the last slide, so live mode ends.
     */
    fun previousSlide() {
        val prev = _uiState.value.currentSlideIndex - 1
        if (prev >= 0) {
            _uiState.value = _uiState.value.copy(
                currentSlideIndex = prev,
                isLive = false
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the poll loop when the ViewModel is discarded.
        pollJob?.cancel()
    }
}
