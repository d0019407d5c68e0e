/*
 * Response body for device bootstrap, decoding a session_token string and a nested user object as
 * IdentityUserPayload.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBootstrapResponse(
    @SerialName("session_token") val sessionToken: String,
    val user: IdentityUserPayload,
)
