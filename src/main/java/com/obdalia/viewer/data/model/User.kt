package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

/**
 * User profile.
 */
@Serializable
data class User(
    val email: String,
    val name: String? = null,
    /** Account tier; "free" when absent. */
    val tier: String = "free",
)
