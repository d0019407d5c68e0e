/*
 * One x,y coordinate in a stroke's path, serialized under keys x and y.
 */
package com.obdalia.viewer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StrokePoint(
    val x: Float,
    val y: Float,
)
