package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.remote.ObdaLiaApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the parsed replay data for the current session and drives playback for
 * one slide at a time. The playhead is part of the UI state and advances in
 * fixed steps while playing.
 * `viewModelScope` gives the ticker + API call a cancellation lifecycle for free.
 */
class StrokeReplayViewModel(private val api: ObdaLiaApi) : ViewModel() {

    private val _uiState = MutableStateFlow(StrokeReplayUiState())
    val uiState: StateFlow<StrokeReplayUiState> = _uiState.asStateFlow()

    /** All strokes for the whole session, fetched once per talk (not per slide). */
    private var allStrokes: List<ReplayStroke> = emptyList()
    private var ticker: Job? = null

    /** Fetch the session's recording JSON and parse it; failures end up in the state's error. */
    fun load(talkId: String, slideNumber: Int) {
        viewModelScope.launch {
            try {
                val envelope = api.getStrokeRecording(talkId)
                allStrokes = parseRecording(envelope)
                refilter(slideNumber)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoaded = false, error = "Failed to load replay: ${e.message}")
            }
        }
    }

    /** Switch the active slide; cached data means this never hits the network. */
    fun onSlideChanged(slideNumber: Int) {
        // Before the first successful load there is nothing to filter, and the state is left as
        // is.
        if (allStrokes.isEmpty()) return
        pause()
        refilter(slideNumber)
    }

    private fun refilter(slideNumber: Int) {
        val filtered = allStrokes.filter { it.slideNumber == slideNumber }.sortedBy { it.tStart }
        _uiState.value = _uiState.value.copy(
            slideStrokes = filtered,
            durationMs = filtered.maxOfOrNull { it.tEnd } ?: 0L,
            playheadMs = 0L,
            isPlaying = false,
            isLoaded = filtered.isNotEmpty(),
            error = if (filtered.isEmpty()) "No recording for this slide" else null,
        )
    }

    /** Start playback from the current position (or from 0 if already at the end). */
    fun play() {
        // Zero duration means this slide has no strokes, so there is nothing to play.
        if (_uiState.value.durationMs == 0L) return
        if (_uiState.value.playheadMs >= _uiState.value.durationMs) {
            _uiState.value = _uiState.value.copy(playheadMs = 0L)
        }
        _uiState.value = _uiState.value.copy(isPlaying = true)
        // Only one ticker may run, since a second loop would advance the playhead twice per step.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            val stepMs = 30L
            // Checking isPlaying too lets anything that clears it end the loop at the next tick.
            while (isActive && _uiState.value.isPlaying) {
                delay(stepMs)
                // Clamped so the last tick lands on the end: at 990 of 1000, the next value is
                // 1000, not 1020.
                val next = (_uiState.value.playheadMs + stepMs).coerceAtMost(_uiState.value.durationMs)
                _uiState.value = _uiState.value.copy(playheadMs = next)
                if (next >= _uiState.value.durationMs) {
                    _uiState.value = _uiState.value.copy(isPlaying = false)
                    break
                }
            }
        }
    }

    /** Drive the playhead from an external audio clock (no own ticker). */
    fun syncToAudio(positionMs: Long) {
        if (!_uiState.value.isLoaded) return
        // The audio position replaces the ticker; both moving the playhead would conflict.
        ticker?.cancel()
        _uiState.value = _uiState.value.copy(playheadMs = positionMs.coerceAtLeast(0L), isPlaying = false)
    }

    fun pause() {
        ticker?.cancel()
        _uiState.value = _uiState.value.copy(isPlaying = false)
    }

    fun seek(ms: Long) {
        _uiState.value = _uiState.value.copy(
            playheadMs = ms.coerceIn(0L, _uiState.value.durationMs),
        )
    }

    fun reset() {
        pause()
        _uiState.value = StrokeReplayUiState()
        allStrokes = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        ticker?.cancel()
    }
}
