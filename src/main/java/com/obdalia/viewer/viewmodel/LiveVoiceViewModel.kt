package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.AudioPlayer
import com.obdalia.viewer.platform.setKeepScreenOn

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveVoiceViewModel(
    private val api: ObdaLiaApi
) : ViewModel() {

    private val _uiState = MutableStateFlow(LiveVoiceUiState())
    val uiState: StateFlow<LiveVoiceUiState> = _uiState.asStateFlow()

    private var watchJob: Job? = null
    private var pumpJob: Job? = null
    private var player: AudioPlayer? = null
    private var nextChunkIndex = 1

    /** Start watching the talk for a live voice broadcast, polling every 5 seconds. */
    fun watchTalk(talkId: String?) {
        // Any earlier poll loop is cancelled, so only one talk is ever polled.
        watchJob?.cancel()
        if (talkId == null) {
            _uiState.value = _uiState.value.copy(liveVoice = null)
            stopListening()
            return
        }
        watchJob = viewModelScope.launch {
            while (true) {
                try {
                    val s = api.getTalkLiveState(talkId)
                    val lv = if (s.isLive) s.voice else null
                    _uiState.value = _uiState.value.copy(liveVoice = lv)
                    // Broadcast stopped while listening → cut automatically.
                    if (lv == null && _uiState.value.isListening) stopListening()
                } catch (e: Exception) {
                    // keep last known state on a transient error
                }
                delay(5000)
            }
        }
    }

    /** Join: start following recording chunks from the current live edge and queue each. */
    fun startListening() {
        val lv = _uiState.value.liveVoice ?: return
        // A second start is ignored, so there is never more than one player or pump loop.
        if (_uiState.value.isListening) return
        player = AudioPlayer()
        _uiState.value = _uiState.value.copy(isListening = true)
        setKeepScreenOn(true)
        pumpJob = viewModelScope.launch {
            // Joining starts at the newest chunk already listed, not chunk 1. If the list is empty
            // or the call fails, it starts at 1.
            nextChunkIndex = try { api.getLiveChunks(lv.recordingId).chunkIndices.lastOrNull() ?: 1 } catch (e: Exception) { 1 }
            while (true) {
                try {
                    val live = api.getLiveChunks(lv.recordingId)
                    val last = live.chunkIndices.lastOrNull() ?: 0
                    // Drift catch-up: if a slow connection lags 5 or more chunks
                    // behind the live edge, skip ahead to just before the edge.
                    if (last > 0 && last - nextChunkIndex >= 5) {
                        player?.stop()                 // drop the stale backlog
                        // Example: last = 12 and nextChunkIndex = 6 is 6 behind, so it jumps to 11
                        // and queues chunks 11 and 12.
                        nextChunkIndex = (last - 1).coerceAtLeast(1)
                    }
                    val available = live.chunkIndices.toHashSet()
                    // Only a contiguous run is queued. A missing index stops the run until a later
                    // poll lists it.
                    while (nextChunkIndex in available) {
                        player?.enqueue(api.liveChunkUrl(lv.recordingId, nextChunkIndex))
                        nextChunkIndex++
                    }
                    if (!live.isLive) {
                        // Broadcast ended — let the last chunks play, then stop cleanly.
                        delay(3000)
                        // This cancels pumpJob, which is this coroutine. The break ends the loop
                        // before any further suspension.
                        stopListening()
                        break
                    }
                } catch (e: Exception) {
                    // transient error — keep going
                }
                delay(1000)
            }
        }
    }

    fun stopListening() {
        pumpJob?.cancel(); pumpJob = null
        player?.stop(); player?.release(); player = null
        // Screen-on is cleared only if startListening set it, so calling stop while idle leaves it
        // alone.
        if (_uiState.value.isListening) setKeepScreenOn(false)
        _uiState.value = _uiState.value.copy(isListening = false)
    }

    override fun onCleared() {
        stopListening()
        watchJob?.cancel()
        super.onCleared()
    }
}
