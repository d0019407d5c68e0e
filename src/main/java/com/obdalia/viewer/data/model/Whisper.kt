package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A whisper group and its members.
 */
@Serializable
data class Whisper(
    @SerialName("whisper_id") val whisperId: String,
    @SerialName("group_id") val groupId: String? = null,
    val name: String? = null,
    val members: List<WhisperMember> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
)
