/*
 * Covers recorded and live audio. Some tests go through the UI; others build AudioViewModel and
 * LiveVoiceViewModel directly from Koin and read their state. The recorded test sets speed, seeks
 * and toggles play. The marker test fixes how time updates map to slides. The live tests check
 * that Listen follows the talk's status and that a listener who falls behind skips to the newest
 * chunks.
 */
package com.obdalia.viewer

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import com.obdalia.viewer.viewmodel.AudioViewModel
import com.obdalia.viewer.viewmodel.LiveVoiceViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioTest : AppTest() {
    @Test
    fun recordingIsChosenSpedUpSoughtPlayedAndPaused() {
        openFinishedTalk()
        text("Audio").performClick()
        // The recording is picked by its duration label, 0:10.
        text("(0:10)", substring = true).performClick()
        text("1.5x").performClick()
        text("1.5x").assertIsSelected()
        // SetProgress takes seconds here, so 5f should show 0:05 of 0:10.
        described("Audio position").performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        text("0:05 / 0:10")
        described("Play").performClick()
        described("Pause").performClick()
        described("Play")
    }

    @Test
    fun theLatestMarkerReachedPicksTheSlide() {
        // The view model is built outside the UI, so its state and callbacks can be checked
        // directly.
        val audio = AudioViewModel(koin())
        val shown = mutableListOf<Int>()
        audio.setSlideChangeCallback { shown += it }
        audio.loadRecordings("demo", "photosynthesis")
        until { audio.uiState.value.recordings.isNotEmpty() }
        audio.selectRecording(audio.uiState.value.recordings.single())
        until { audio.uiState.value.markers.size == 2 }
        // Moving to 0.5 s and then 1.2 s passes the two markers. seekToSlide(2) then has to land
        // on 0.8 s without reporting slide 2 a second time, which is what the expected list [1, 2]
        // checks.
        audio.updateCurrentTime(0.5f)
        audio.updateCurrentTime(1.2f)
        audio.seekToSlide(2)
        assertEquals(0.8f, audio.uiState.value.currentTimeSec)
        assertEquals(listOf(1, 2), shown)
    }

    @Test
    fun liveAudioIsOfferedWhileTheTalkBroadcastsAndStopsWhenItEnds() {
        join()
        text("The presenter is live")
        text("Listen").performClick()
        text("Stop")
        text("Listening to the live talk")
        // Marking the talk completed should remove the bar. The two advances let the delayed
        // status checks run before the bar is expected to be gone.
        withTalkStatus("cell-division" to "completed") {
            advance(5_000)
            advance(3_000)
            gone("Stop")
            gone("Listen")
        }
    }

    @Test
    fun aListenerFarBehindTheLiveEdgeSkipsToIt() {
        // Live chunks are numbered WAV files in this folder. Copies of chunk 1 stand in for new
        // audio arriving.
        val chunks = File(Backend.talkDir("cell-division"), "live/live-cell-division")
        val live = LiveVoiceViewModel(koin())
        live.watchTalk("cell-division")
        until { live.uiState.value.liveVoice != null }
        live.startListening()
        try {
            // At the start the player holds only chunk 2.
            until { queued(live) == listOf(2) }
            (3..9).forEach { File(chunks, "1.wav").copyTo(File(chunks, "$it.wav"), overwrite = true) }
            advance(1_000)
            until { queued(live) == listOf(8, 9) }
        } finally {
            live.stopListening()
            (3..9).forEach { File(chunks, "$it.wav").delete() }
        }
    }

    /** The chunk numbers in the live player's queue, as ExoPlayer holds them. */
    private fun queued(live: LiveVoiceViewModel): List<Int> {
        // Reflection reads private fields, which is how the test reaches the ExoPlayer inside the
        // view model.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val player = live.field("player")?.field("player") as? androidx.media3.exoplayer.ExoPlayer ?: return emptyList()
        // Each queued item is read as the number in the last segment of its URI, in queue order.
        return (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.lastPathSegment!!.toInt() }
    }
}
