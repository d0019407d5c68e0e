/*
 * Names the drawing tools as a fixed set of three choices.
 */
package com.obdalia.viewer.viewmodel

enum class DrawingTool {
    PEN, HIGHLIGHTER, ERASER
}
