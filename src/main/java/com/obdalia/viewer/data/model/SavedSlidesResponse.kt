/*
 * Decoded list of saved slides plus a total; absent fields default to empty and zero.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedSlidesResponse(
    val slides: List<SavedSlide> = emptyList(),
    val total: Int = 0,
)
