/*
 * Provides the shared harness for UI tests: each test launches MainActivity under Robolectric
 * against the local backend, and helpers wait for nodes, drive the main looper and its clock, and
 * reach app objects through Koin. hold() slows down one chosen HTTP response so a test can see
 * in-between states. withTalkStatus rewrites talk.json files for the length of a block and
 * restores them afterwards. Tests call join() or openFinishedTalk() first to reach a shown slide.
 */
package com.obdalia.viewer

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** The app as Android starts it (ObdaLiaViewerApp, then MainActivity), against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule starts a fresh activity, and with it the app, for every test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Stopping Koin after each test lets the next test's app start it again without clashing with
     * the previous context.
     */
    @After
    fun stopApp() = stopKoin()

    /**
     * The reified type parameter lets a caller write koin<HttpClient>() to fetch any dependency
     * from the running app's container.
     */
    inline fun <reified T : Any> koin(): T = KoinPlatform.getKoin().get()

    /** Waits for a node the matcher finds, and returns it. */
    fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The helper polls for up to 15 s. onNode then expects exactly one match, so a matcher
        // that finds two nodes fails when the node is used.
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }

    fun text(text: String, substring: Boolean = false) = shown(hasText(text, substring))

    fun described(description: String) = shown(hasContentDescription(description))

    /**
     * This waits until no node carries the text, and fails after 15 s otherwise.
     */
    fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Waits for a condition the screen does not show, letting the main looper run meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // The main looper is idled inside each poll so that posted work, which would never show up
        // in the semantics tree, still runs.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Moves the main looper's clock on, as time passing would (pollers and tickers wait on it). */
    fun advance(millis: Long) {
        // idleFor moves Robolectric's clock forward and runs the tasks that fall due, such as
        // delayed polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Lets a second pass with the main looper running, for work the screen does not show. */
    fun settle() = repeat(10) {
        // Sleeping gives background threads real time to finish, and the idles then deliver their
        // results. Ten rounds take about one second.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** A response of the app's held back, as a slow network would, until [release] lets it go. */
    class Held {
        /**
         * reached completes once the chosen response has arrived. The response then waits until
         * the test completes release.
         */
        val reached = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
    }

    /** Holds back the app's next response whose address ends with [path], once the backend has answered. */
    fun hold(path: String): Held {
        val held = Held()
        val taken = AtomicBoolean()
        // The request is executed before the held check, so the backend has already answered and
        // only delivery to the app is delayed.
        koin<HttpClient>().plugin(HttpSend).intercept { request ->
            val call = execute(request)
            // compareAndSet holds only the first matching response. Later ones pass straight
            // through the still-installed interceptor.
            if (request.url.encodedPath.endsWith(path) && taken.compareAndSet(false, true)) {
                held.reached.complete(Unit)
                held.release.await()
            }
            call
        }
        return held
    }

    /** The first screen: joins the given session and waits for the viewer to show a slide. */
    fun join(sessionId: String = "demo", slides: String = "3 / 3") {
        // With the default arguments, this joins session "demo" and waits for the counter "3 / 3",
        // which proves a slide is showing.
        text("Session ID").performTextInput(sessionId)
        compose.onNodeWithText("Join").performClick()
        text(slides)
    }

    /** Joins the sample session and switches to its finished talk. */
    fun openFinishedTalk() {
        join()
        described("Switch talk").performClick()
        compose.onNodeWithText("Photosynthesis").performClick()
        text("1 / 2")
    }

    /** Sets talks' status in the backend's data folder for the block, as the presenter would. */
    fun withTalkStatus(vararg statuses: Pair<String, String>, block: () -> Unit) {
        // Each file's original text is read before any change so it can be written back exactly.
        val files = statuses.map { (talk, status) -> File(Backend.talkDir(talk), "talk.json").let { Triple(it, status, it.readText()) } }
        try {
            // Only the value after "status": is replaced, so "status": "live" with "completed"
            // becomes "status": "completed".
            files.forEach { (file, status, text) -> file.writeText(text.replace(Regex("\"status\": \"\\w+\""), "\"status\": \"$status\"")) }
            block()
        } finally {
            // The originals are restored even when the block throws.
            files.forEach { (file, _, text) -> file.writeText(text) }
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // The value is read once before the class's tests and then discarded, so only the side
            // effects of reading it matter.
            Backend.url
        }
    }
}
