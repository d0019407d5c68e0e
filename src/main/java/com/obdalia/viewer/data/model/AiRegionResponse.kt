/*
 * Models the JSON reply for one region, reading each property from its snake_case key.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only region_id is required when decoding; a missing from_cache becomes false, and other missing
 * fields become null.
 */
@Serializable
data class AiRegionResponse(
    @SerialName("region_id") val regionId: String,
    @SerialName("extracted_text") val extractedText: String? = null,
    @SerialName("ai_brief") val aiBrief: String? = null,
    @SerialName("from_cache") val fromCache: Boolean = false,
    @SerialName("processing_time_ms") val processingTimeMs: Long? = null,
)
