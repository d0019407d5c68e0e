/*
 * Checks the first screen: an empty ID is refused, demo opens its viewer, and Leave returns to the
 * start screen.
 */
package com.obdalia.viewer

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstScreenRefusesAnEmptyIdThenOpensTheViewerAndLeaves() {
        text("Join a session")
        text("Join").performClick()
        text("Enter a session ID")
        text("Session ID").performTextInput("demo")
        text("Join").performClick()
        text("Cell division")
        described("Leave").performClick()
        text("Join a session")
    }
}
