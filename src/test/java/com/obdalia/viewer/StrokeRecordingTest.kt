/*
 * Tests parseRecording alone, with no app or backend.
 */
package com.obdalia.viewer

import com.obdalia.viewer.viewmodel.ReplayPoint
import com.obdalia.viewer.viewmodel.ReplayStroke
import com.obdalia.viewer.viewmodel.parseRecording
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules by which a talk's stroke recording becomes replay strokes. */
class StrokeRecordingTest {
    @Test
    fun recordingIsReadFromItsEnvelopeWithColourAlphaTimeFallbacksAndEmptyStrokesDropped() {
        val json = Json.parseToJsonElement(
            """{"recording": {"slides": [
                {"slide_number": 2, "strokes": [
                    {"color": "#00FF00", "width": 2, "t_start": "100", "points": [{"x": 0.1, "y": 0.2, "t": 150}]},
                    {"color": "80FF0000", "points": [{"x": 0.5, "y": "bad"}]}
                ]},
                {"strokes": []}
            ]}}""",
        )
        // Only the first stroke survives: the t_start string 100 is read as a number and #00FF00
        // gains full alpha, giving 0xFF00FF00. The second stroke's only point has a y of bad, so
        // the stroke has no points left and is dropped.
        assertEquals(
            listOf(ReplayStroke(0xFF00FF00, 2f, 100, 100, 2, listOf(ReplayPoint(0.1f, 0.2f, 150)))),
            parseRecording(json),
        )
    }
}
