/*
 * One replayed drawn stroke on a slide, with its points and time span.
 */
package com.obdalia.viewer.viewmodel

data class ReplayStroke(
    val color: Long,
    val width: Float,
    val tStart: Long,
    val tEnd: Long,
    val slideNumber: Int,
    val points: List<ReplayPoint>
)
