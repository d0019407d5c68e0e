/*
 * Describes one group member decoded from JSON; only user_id is required, and the other keys
 * default to null when absent.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    @SerialName("user_id")
    val userId: String,

    @SerialName("user_name")
    val userName: String? = null,

    val email: String? = null,

    @SerialName("joined_at")
    val joinedAt: String? = null
)
