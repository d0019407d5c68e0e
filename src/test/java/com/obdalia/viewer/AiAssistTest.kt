/*
 * Runs the AI assist features end to end through the UI against the sample backend. The tests
 * select a region, ask a follow-up, change persona, summarize, translate and clear. They also
 * cover a slide with missing files by renaming those files in the backend's data folder and
 * restoring them afterwards.
 */
package com.obdalia.viewer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Test
import java.io.File

class AiAssistTest : AppTest() {
    /**
     * These are the slide files of the sample talk that the backend serves.
     */
    private val slides = File(Backend.talkDir("cell-division"), "slides")

    @Test
    fun regionAnswerFollowUpPersonaSummaryTranslationAndClear() {
        join()
        described("Ask AI about a region").performClick()
        // The swipe covers 400×200 px around the centre, well above the overlay's 4 px minimum, so
        // it produces a region.
        described("Region selection").performTouchInput { swipe(center - Offset(200f, 100f), center + Offset(200f, 100f), 300) }
        text("Explanation of slide 3", substring = true)
        text("Ask a follow-up").performTextInput("Why does it matter?")
        text("Ask").performClick()
        text("Why does it matter?")
        text("Persona: Default").performClick()
        text("ELI5").performClick()
        text("Persona: ELI5")
        text("Summarize").performClick()
        // The summary's wording shows whether the ELI5 persona chosen earlier was carried into the
        // request.
        text("Style asked for: Explain Like I'm 5", substring = true)
        text("Translate").performClick()
        text("Spanish").performClick()
        text("Translation (es)", substring = true)
        text("Clear").performClick()
        gone("Translation (es)")
    }

    @Test
    fun aSlideWithoutTextTranslatesToNothingAndAMissingSlideShowsAnError() {
        join()
        // Hiding slide 3's text file is what should make translation report that no text was
        // found.
        File(slides, "3.txt").renameTo(File(slides, "3.txt.off"))
        try {
            text("AI").performClick()
            text("Translate").performClick()
            text("Spanish").performClick()
            text("No text found.", substring = true)
            // Hiding the image as well is what should make summarizing fail and show an error with
            // its Dismiss button.
            File(slides, "3.png").renameTo(File(slides, "3.png.off"))
            text("Summarize").performClick()
            text("Summarization failed", substring = true)
            text("Dismiss").performClick()
            gone("Dismiss")
        } finally {
            File(slides, "3.txt.off").renameTo(File(slides, "3.txt"))
            File(slides, "3.png.off").renameTo(File(slides, "3.png"))
        }
    }
}
