/*
 * Serializes a session id and group name to JSON under snake_case keys.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(
    @SerialName("session_id") val sessionId: String,
    @SerialName("group_name") val groupName: String
)
