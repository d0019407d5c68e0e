/*
 * Serializable pairing of optional recording info with slide markers; absent fields take their
 * defaults.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RecordingDetail(
    val recording: RecordingInfo? = null,
    val markers: List<SlideMarker> = emptyList()
) {
    /**
     * Empty when recording is null.
     */
    val recordingId: String get() = recording?.recordingId ?: ""
    val durationSeconds: Float? get() = recording?.durationSeconds
}
