package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Informationen zu den bisher vorhandenen Audio-Chunks einer Aufnahme,
 * inklusive ob sie noch live läuft.
 */
@Serializable
data class LiveChunksInfo(
    @SerialName("recording_id") val recordingId: String = "",
    val format: String = "ogg",
    @SerialName("is_live") val isLive: Boolean = false,
    @SerialName("chunk_count") val chunkCount: Int = 0,
    @SerialName("chunk_indices") val chunkIndices: List<Int> = emptyList(),
)
