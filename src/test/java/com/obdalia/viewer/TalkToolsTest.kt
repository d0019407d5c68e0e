/*
 * Checks the viewer's slide tools with the app joined to the demo session or opened on a finished
 * talk. Robolectric shadows record what the app hands to the system, so downloads, the share
 * chooser and the camera are checked as requests and never carried out.
 */
package com.obdalia.viewer

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.data.model.ClassPack
import com.obdalia.viewer.data.model.ClassPackSlide
import com.obdalia.viewer.data.model.ClassPackTalk
import com.obdalia.viewer.data.remote.ObdaLiaApi
import com.obdalia.viewer.platform.OfflineCache
import com.obdalia.viewer.viewmodel.ClassPackViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class TalkToolsTest : AppTest() {
    @Test
    fun bookmarkSavesAndUnsavesTheSlide() {
        join()
        described("Bookmark slide").performClick()
        described("Remove bookmark")
        val api = koin<ObdaLiaApi>()
        // The app starts on slide 3, the newest; the bookmark reaches the backend after the icon
        // flips, hence until.
        until { runBlocking { api.getSavedSlides("demo") }.any { it.slideNumber == 3 } }
        described("Remove bookmark").performClick()
        described("Bookmark slide")
        until { runBlocking { api.getSavedSlides("demo") }.none { it.slideNumber == 3 } }
    }

    @Test
    fun downloadHandsTheSlideImageToTheDownloadManager() {
        join()
        described("Download slide").performClick()
        val dm = shadowOf(compose.activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // Exactly one request is made, for the slide's image on the backend.
        assertEquals("${Backend.url}/api/cloud/talk/cell-division/slides/3", shadowOf(dm.getRequest(0)).uri.toString())
    }

    @Test
    fun shareOpensAChooserWithTheTalkLink() {
        join()
        described("Share").performClick()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://slides.example/demo", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun quizIsScoredAndTheStreakShown() {
        openFinishedTalk()
        described("Quiz").performClick()
        text("Chloroplasts").performClick()
        text("Next").performClick()
        text("Nitrogen").performClick()
        text("Next").performClick()
        text("Glucose").performClick()
        // Two of the three answers count as right, giving 2 / 3 and the re-read advice.
        text("Finish").performClick()
        text("2 / 3")
        text("Worth a re-read.")
        text("Streak: 1", substring = true)
        text("Done").performClick()
        // Done closes the result, which takes its score off the screen.
        gone("2 / 3")
    }

    @Test
    fun quizOfATalkWithoutOneSaysSo() {
        join()
        described("Quiz").performClick()
        text("Quiz not ready", substring = true)
    }

    @Test
    fun homeworkPhotoGetsFeedbackAndCanBeRetaken() {
        join()
        text("\uD83D\uDCF7").performClick()
        val activity = shadowOf(compose.activity)
        // The camera button asks for an IMAGE_CAPTURE result; the 640×480 bitmap sent back in the
        // data extra is what the feedback describes.
        val request = activity.nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.action)
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        text("Homework check")
        text("640×480 pixels", substring = true)
        text("Retake").performClick()
        assertEquals("android.media.action.IMAGE_CAPTURE", activity.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun finishedTalkIsSavedForOfflineUse() {
        openFinishedTalk()
        described("Save for offline").performClick()
        described("Saved for offline")
        val dir = File(compose.activity.filesDir, "class-packs/photosynthesis")
        assertTrue(File(dir, "manifest.json").exists())
        assertTrue(File(dir, "slide-2.png").length() > 0)
        // The pack holds a manifest, the slide images by number and the talk's audio, and the view
        // model then lists the talk as saved.
        assertTrue(File(dir, "audio-rec-photosynthesis.audio").length() > 0)
        assertTrue("photosynthesis" in koin<ClassPackViewModel>().uiState.value.savedTalks)
    }

    @Test
    fun offlineSaveFailsWhenAnAssetIsMissing() {
        // The pack's only slide image is not on the backend, so the download must report false and
        // leave no saved talk behind.
        val pack = ClassPack(
            talk = ClassPackTalk("gone-talk", "demo"),
            slides = listOf(ClassPackSlide(1, imageUrl = "/api/cloud/talk/gone-talk/slides/1", thumbnailUrl = "")),
        )
        val cache = koin<OfflineCache>()
        assertFalse(runBlocking { cache.downloadClassPack(pack) { _, _ -> } })
        assertFalse("gone-talk" in cache.listSavedTalks())
    }

    @Test
    fun strokeReplayPlaysTheSlidesStrokesAndFollowsTheSlide() {
        openFinishedTalk()
        described("Replay strokes").performClick()
        text("0s / 1s")
        described("Stroke replay")
        // The slide's strokes span 1 s: after 1.5 s of play the replay has ended and offers Play
        // again, while the next slide has none, so it shows 0s / 0s.
        described("Play replay").performClick()
        advance(1_500)
        text("1s / 1s")
        described("Play replay")
        described("Next").performClick()
        text("0s / 0s")
        described("Close replay").performClick()
        gone("0s / 0s")
        described("Replay strokes")
    }

    @Test
    fun dailyStreakIsRecordedOnSessionOpenAndShownOnce() {
        // Waits for enrollment so the streak is recorded for this device's user.
        until { koin<IdentityStore>().getSessionToken() != null }
        join()
        text("\uD83D\uDD25")
        compose.onAllNodesWithText("1").onFirst().assertIsDisplayed()
        assertEquals(1, runBlocking { koin<ObdaLiaApi>().getStreak() }.currentStreak)
        described("Leave").performClick()
        // Joining again must not raise the streak.
        join()
        compose.onAllNodesWithText("1").onFirst().assertIsDisplayed()
        assertEquals(1, runBlocking { koin<ObdaLiaApi>().getStreak() }.currentStreak)
    }
}
