/*
 * Request body listing member ids, sent under the key member_ids, with an optional name that
 * defaults to null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateWhisperRequest(
    @SerialName("member_ids") val memberIds: List<String>,
    val name: String? = null,
)
