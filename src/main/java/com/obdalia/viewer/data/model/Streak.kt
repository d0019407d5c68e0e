package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User streak — consecutive days with activity.
 */
@Serializable
data class Streak(
    @SerialName("user_id") val userId: String,
    @SerialName("current_streak") val currentStreak: Int = 0,
    @SerialName("longest_streak") val longestStreak: Int = 0,
    @SerialName("last_activity_day") val lastActivityDay: String? = null,
    @SerialName("total_active_days") val totalActiveDays: Int = 0,
    @SerialName("updated_at") val updatedAt: Double? = null,
)
