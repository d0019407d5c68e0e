/*
 * Request body that sends a group join code under the JSON key "join_code".
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinGroupRequest(
    @SerialName("join_code") val joinCode: String,
)
