package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A member of a whisper; only user_id must be present when decoding.
 */
@Serializable
data class WhisperMember(
    @SerialName("user_id") val userId: String,
    @SerialName("user_name") val userName: String? = null,
)
