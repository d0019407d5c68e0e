/*
 * Serializable bundle of a required talk with its slides, recordings and optional quiz; omitted
 * lists decode as empty.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClassPack(
    val talk: ClassPackTalk,
    val slides: List<ClassPackSlide> = emptyList(),
    val recordings: List<ClassPackRecording> = emptyList(),
    val quiz: Quiz? = null
)
