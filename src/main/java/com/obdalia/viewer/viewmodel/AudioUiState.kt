/*
 * Holds one immutable snapshot of the audio screen's state. Every change is a copy with new field
 * values, and the defaults describe an empty, stopped, normal-speed screen.
 */
package com.obdalia.viewer.viewmodel

import com.obdalia.viewer.data.model.Recording
import com.obdalia.viewer.data.model.RecordingDetail
import com.obdalia.viewer.data.model.SlideMarker

/**
 * Times are Float seconds, and a null error means no message is shown.
 */
data class AudioUiState(
    val recordings: List<Recording> = emptyList(),
    val activeRecording: RecordingDetail? = null,
    val audioUrl: String? = null,
    val markers: List<SlideMarker> = emptyList(),
    val isPlaying: Boolean = false,
    val currentTimeSec: Float = 0f,
    val durationSec: Float = 0f,
    val speed: Float = 1.0f,
    val isLoading: Boolean = false,
    val error: String? = null,
)
