package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user a device bootstrap enrolled.
 */
@Serializable
data class IdentityUserPayload(
    @SerialName("user_id") val userId: String,
    @SerialName("is_anonymous") val isAnonymous: Boolean = true,
)
