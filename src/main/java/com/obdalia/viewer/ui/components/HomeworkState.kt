/*
 * A closed set of homework review states: idle, reviewing a bitmap, a result with feedback, or an
 * error that may lack a bitmap.
 */
package com.obdalia.viewer.ui.components

import android.graphics.Bitmap

internal sealed interface HomeworkState {

    data object Idle : HomeworkState

    data class Reviewing(val bitmap: Bitmap) : HomeworkState

    data class Result(val bitmap: Bitmap, val feedback: String) : HomeworkState

    data class Error(val bitmap: Bitmap?, val message: String) : HomeworkState
}
