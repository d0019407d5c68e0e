/*
 * Checks enrollment, push registration and how the viewer follows slides and talks. Tests that
 * need a new slide, session or talk state change the shared data folder while the app runs and
 * undo the change in finally. advance(5_000) makes the app request the slides again, as the held
 * poll shows.
 */
package com.obdalia.viewer

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.obdalia.viewer.auth.IdentityBootstrapper
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.auth.PushRegistrar
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class SessionTest : AppTest() {
    @Test
    fun deviceEnrollsOnceAndLaterRequestsCarryItsToken() {
        val store = koin<IdentityStore>()
        // Enrollment starts by itself; the test only waits for it.
        until { store.getSessionToken() != null }
        val token = store.getSessionToken()
        // The streak is a user's own: the backend answers it only to a bearer token.
        runBlocking { koin<com.obdalia.viewer.data.remote.ObdaLiaApi>().getStreak() }
        // A second ensure must succeed and keep the same token, so the device enrolled only once.
        assertTrue(runBlocking { koin<IdentityBootstrapper>().ensure() })
        assertEquals(token, store.getSessionToken())
    }

    @Test
    fun pushRegistrationSkipsWithoutAPushToken() {
        val store = koin<IdentityStore>()
        until { store.getSessionToken() != null }
        val requests = AtomicInteger()
        // A local server on a free port counts every request; with no push token, the registrar
        // must send it none.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> requests.incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
        try {
            val api = com.obdalia.viewer.data.remote.ObdaLiaApi(koin(), "http://127.0.0.1:${server.address.port}")
            val job = PushRegistrar(api, store, koin(), koin())
            val scope = CoroutineScope(Dispatchers.Default)
            job.start(scope)
            // Joins every coroutine that start launched in the scope before the requests are
            // counted.
            runBlocking { scope.coroutineContext[kotlinx.coroutines.Job]?.children?.forEach { it.join() } }
            assertEquals(0, requests.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun viewerShowsTheLiveTalkOnItsNewestSlideAndMovesBetweenSlides() {
        join()
        text("LIVE")
        described("Previous").performClick()
        text("2 / 3")
        compose.onAllNodesWithContentDescription("Thumbnail")[0].performClick()
        text("1 / 3")
        described("Next").performClick()
        text("2 / 3")
        described("Slide")
    }

    @Test
    fun viewerFollowsThePresentersNewSlideOnlyFromTheLastSlide() {
        val slides = File(Backend.talkDir("cell-division"), "slides")
        join()
        // A fourth slide arriving while the viewer is on the newest moves it to 4 / 4; after
        // stepping back, a fifth only changes the count, giving 3 / 5.
        File(slides, "3.png").copyTo(File(slides, "4.png"), overwrite = true)
        try {
            advance(5_000)
            text("4 / 4")
            described("Previous").performClick()
            text("3 / 4")
            File(slides, "3.png").copyTo(File(slides, "5.png"), overwrite = true)
            advance(5_000)
            text("3 / 5")
        } finally {
            File(slides, "4.png").delete()
            File(slides, "5.png").delete()
        }
    }

    @Test
    fun aSlideChosenWhileAPollWaitsIsKept() {
        join()
        // The slides poll is held while the user goes back to slide 2; its stale answer, released
        // afterwards, must leave the viewer on 2 / 3.
        val poll = hold("/talk/cell-division/slides")
        advance(5_000)
        until { poll.reached.isCompleted }
        described("Previous").performClick()
        text("2 / 3")
        poll.release.complete(Unit)
        settle()
        text("2 / 3")
    }

    @Test
    fun aSessionThatFailsToLoadOffersRetry() {
        // Session later has no data yet, so loading fails and offers Retry; copying demo's data
        // under that name lets the retry show 3 / 3.
        join("later", slides = "Retry")
        val dir = File(Backend.data, "later")
        File(Backend.data, "demo").copyRecursively(dir, overwrite = true)
        try {
            text("Retry").performClick()
            text("3 / 3")
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun talkPickerSwitchesToAnotherTalk() {
        openFinishedTalk()
        text("Demo biology class")
    }

    @Test
    fun viewerFollowsThePresentersTalkSwitchButKeepsAManualChoice() {
        join()
        // The presenter's switch to Photosynthesis is followed; once Cell division is picked by
        // hand, the next poll keeps that choice.
        withTalkStatus("cell-division" to "completed", "photosynthesis" to "active") {
            advance(5_000)
            text("Photosynthesis")
            text("2 / 2")
            described("Switch talk").performClick()
            text("Cell division").performClick()
            text("1 / 3")
            advance(5_000)
            text("Cell division")
            text("1 / 3")
        }
    }
}
