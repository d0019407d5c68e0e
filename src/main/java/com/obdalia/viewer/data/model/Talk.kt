/*
 * Holds one talk of a session as decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties and using the declared defaults when optional keys are missing.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A talk belonging to a session. */
@Serializable
data class Talk(
    @SerialName("talk_id") val id: String,
    @SerialName("session_id") val sessionId: String,
    val title: String,
    @SerialName("presenter_name") val presenterName: String? = null,
    val description: String? = null,
    val status: String = "completed",         // "active" = live
    @SerialName("start_time") val startTime: Double? = null,
    @SerialName("end_time") val endTime: Double? = null,
    @SerialName("created_at") val createdAt: Double? = null,
    @SerialName("slide_count") val slideCount: Int = 0,
) {
    /**
     * Computed from status on every read and not serialized, since it has no backing field; only
     * the exact string "active" counts, so the default "completed" or any other value reads as not
     * live.
     */
    val isLive: Boolean get() = status == "active"
}
