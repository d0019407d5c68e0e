/*
 * Decodes a JSON body whose optional "active_talk" field becomes a Talk, otherwise null.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActiveTalkResponse(
    @SerialName("active_talk") val activeTalk: Talk? = null
)
