/*
 * Decoded list of talks plus an integer total; absent JSON keys give an empty list and zero.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TalksResponse(
    val talks: List<Talk> = emptyList(),
    val total: Int = 0,
)
