package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A participant group in a session.
 */
@Serializable
data class Group(
    @SerialName("group_id")
    val groupId: String,

    @SerialName("group_name")
    val groupName: String,

    @SerialName("session_id")
    val sessionId: String,

    @SerialName("join_code")
    val joinCode: String? = null,

    @SerialName("member_count")
    val memberCount: Int = 0,

    @SerialName("created_at")
    val createdAt: String? = null
)
