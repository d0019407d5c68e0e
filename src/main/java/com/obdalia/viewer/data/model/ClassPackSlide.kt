/*
 * Decodes one slide from snake_case JSON; a missing width or height becomes null, but the number,
 * image URL and thumbnail URL must be present.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassPackSlide(
    @SerialName("slide_number") val slideNumber: Int,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("image_url") val imageUrl: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String,
)
