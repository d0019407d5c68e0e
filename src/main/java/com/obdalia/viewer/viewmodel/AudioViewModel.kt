/*
 * Drives playback of a session's recordings and publishes every change as a fresh AudioUiState
 * copy through a StateFlow. Selecting a recording fetches its detail and stream URL, loads the
 * player and resets the playback fields. Player events then feed position and duration back
 * through the same update methods. Each position update finds the latest slide marker reached and
 * reports its slide number through a registered callback. The player is released when the
 * ViewModel is cleared.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdalia.viewer.data.model.Recording
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.AudioPlayer
import com.obdalia.viewer.platform.AudioPlayerEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AudioViewModel(private val api: ObdaLiaApi) : ViewModel() {

    private val _uiState = MutableStateFlow(AudioUiState())
    val uiState: StateFlow<AudioUiState> = _uiState.asStateFlow()

    /**
     * onEnded only clears isPlaying, so currentTimeSec keeps the last reported position.
     */
    private val player = AudioPlayer().also { p ->
        p.setEvents(
            AudioPlayerEvents(
                onPosition = { time -> updateCurrentTime(time) },
                onDuration = { dur -> updateDuration(dur) },
                onEnded = { _uiState.value = _uiState.value.copy(isPlaying = false) }
            )
        )
    }

    fun loadRecordings(sessionId: String, talkId: String? = null) {
        viewModelScope.launch {
            // isLoading is set before the request, and both the success and failure branches clear
            // it. A previous error is not cleared here.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val recordings = api.getRecordings(sessionId, talkId)
                _uiState.value = _uiState.value.copy(recordings = recordings, isLoading = false)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = "Failed to load recordings: ${e.message}",
                    isLoading = false
                )
            }
        }
    }

    fun selectRecording(recording: Recording) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // The two requests run in sequence. If either one, or player.load, throws, the
                // earlier recording's fields stay in place and only error changes.
                val detail = api.getRecordingDetail(recording.recordingId)
                val audioUrl = api.getAudioStreamUrl(recording.recordingId)

                player.load(audioUrl)

                // updateCurrentTime relies on this ascending order. With markers at 0s, 30s and
                // 90s for slides 1, 2 and 3, a time of 45s selects slide 2.
                val markers = detail.markers.sortedBy { it.timestampSeconds }

                _uiState.value = _uiState.value.copy(
                    activeRecording = detail,
                    audioUrl = audioUrl,
                    markers = markers,
                    durationSec = detail.durationSeconds ?: 0f,
                    isPlaying = false,
                    currentTimeSec = 0f,
                    speed = 1.0f,
                    isLoading = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = "Failed to load recording: ${e.message}",
                    isLoading = false
                )
            }
        }
    }

    fun togglePlayPause() {
        // The new state is toggled from the stored flag, not queried from the player.
        val newPlaying = !_uiState.value.isPlaying
        if (newPlaying) {
            player.play()
        } else {
            player.pause()
        }
        _uiState.value = _uiState.value.copy(isPlaying = newPlaying)
    }

    fun updateCurrentTime(timeSec: Float) {
        _uiState.value = _uiState.value.copy(currentTimeSec = timeSec)

        // Auto-sync slide based on markers
        val markers = _uiState.value.markers
        if (markers.isNotEmpty()) {
            // Before the first marker's time this is null, so no slide change is reported.
            val currentMarker = markers.lastOrNull { it.timestampSeconds <= timeSec }
            if (currentMarker != null) {
                // This fires on every position update, even when the slide has not changed.
                onSlideChangeCallback?.invoke(currentMarker.slideNumber)
            }
        }
    }

    fun updateDuration(durationSec: Float) {
        _uiState.value = _uiState.value.copy(durationSec = durationSec)
    }

    fun seekTo(timeSec: Float) {
        player.seekTo(timeSec)
        // The position is set at once rather than waiting for the next onPosition event.
        _uiState.value = _uiState.value.copy(currentTimeSec = timeSec)
    }

    fun setSpeed(speed: Float) {
        player.setSpeed(speed)
        _uiState.value = _uiState.value.copy(speed = speed)
    }

    fun seekToSlide(slideNumber: Int) {
        // If a slide has several markers, the earliest is used because the list is sorted. An
        // unknown slide does nothing.
        val marker = _uiState.value.markers.find { it.slideNumber == slideNumber }
        if (marker != null) {
            seekTo(marker.timestampSeconds)
        }
    }

    fun stopPlayback() {
        player.stop()
        // The markers, recordings, duration and speed are kept.
        _uiState.value = _uiState.value.copy(
            activeRecording = null,
            audioUrl = null,
            isPlaying = false,
            currentTimeSec = 0f
        )
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    // Callback for syncing slide view
    private var onSlideChangeCallback: ((Int) -> Unit)? = null

    fun setSlideChangeCallback(callback: (Int) -> Unit) {
        onSlideChangeCallback = callback
    }

    override fun onCleared() {
        // The player is released before the base ViewModel cleanup runs.
        player.release()
        super.onCleared()
    }
}
