/*
 * Drives the Group tab against the backend replacement: the app creates or joins groups through
 * its dialogs, while OtherStudent classmates act through the API, the chat socket and the voice
 * client. Their collectors run in scope until closeSockets cancels it. Several tests hold a
 * backend request with hold and change the group, slide or private chat while it waits. They then
 * release it to check that the late answer does not replace what is shown.
 */
package com.obdalia.viewer

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.data.model.StrokePoint
import com.obdalia.viewer.data.websocket.VoiceSignalingClient
import com.obdalia.viewer.data.websocket.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class GroupTest : AppTest() {
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun closeSockets() = scope.cancel()

    private fun openGroupTab() {
        // The Group tab is clicked only when its New / Join button is not shown yet, so a second
        // call leaves an open tab as it is.
        if (compose.onAllNodesWithText("New / Join").fetchSemanticsNodes().isEmpty()) text("Group").performClick()
    }

    /**
     * Finds the annotation layer by its state description, read as 'N saved, M live': strokes
     * stored for the slide, and strokes another member has started but not ended.
     */
    private fun annotations(state: String) = shown(hasStateDescription(state))

    /** Creates a study group from the Group tab's dialog and returns it as the app holds it. */
    private fun createGroup(name: String): com.obdalia.viewer.data.model.Group {
        openGroupTab()
        text("New / Join").performClick()
        text("Group name").performTextInput(name)
        compose.onAllNodesWithText("Create").onLast().performClick()
        val api = koin<com.obdalia.viewer.data.remote.ObdaLiaApi>()
        // The dialog returns before the backend has the group, so the app's own API is polled
        // until the name appears; single then fails if two groups share that name.
        until { runBlocking { api.getGroups("demo") }.any { it.groupName == name } }
        val group = runBlocking { api.getGroups("demo") }.single { it.groupName == name }
        // Waits for the code the backend issued to be shown, which ties the screen to this group.
        text("Code: ${group.joinCode}")
        return group
    }

    private fun joinByCode(code: String) {
        text("New / Join").performClick()
        text("Join").performClick()
        text("Join code").performTextInput(code)
        compose.onAllNodesWithText("Join").onLast().performClick()
    }

    /** Picks another of the user's groups from the menu under the selected group's name. */
    private fun pickGroup(from: String, to: String) {
        text(from).performClick()
        compose.onAllNodesWithText(to).onLast().performClick()
    }

    @Test
    fun studyGroupChatSendsAndReceivesLive() {
        join()
        val group = createGroup("Lab partners")
        text("Message the group").performTextInput("hello from the app")
        text("Send").performClick()
        text("hello from the app")
        val other = OtherStudent("Bea")
        // Bea is made a member first; her message must then appear with no action taken in the
        // app.
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        runBlocking { other.api.sendGroupMessage(group.groupId, "hi from Bea") }
        text("hi from Bea")
    }

    @Test
    fun joiningByCodeSelectsTheGroupAndABadCodeShowsAnError() {
        val other = OtherStudent("Cai")
        val theirs = runBlocking { other.api.createGroup("demo", "Cai's group") }
        join()
        openGroupTab()
        text("Create a study group", substring = true)
        // NOPE99 matches no group, so the error appears; the dialog is cancelled and the error
        // dismissed before the real code is entered.
        joinByCode("NOPE99")
        text("Failed to join group", substring = true)
        text("Cancel").performClick()
        text("Dismiss").performClick()
        gone("Dismiss")
        joinByCode(theirs.joinCode!!)
        text("Cai's group")
    }

    @Test
    fun switchingGroupsShowsTheChosenGroupsHistoryAndKeepsLiveMessages() {
        val other = OtherStudent("Gia")
        val first = runBlocking { other.api.createGroup("demo", "First group") }
        val second = runBlocking { other.api.createGroup("demo", "Second group") }
        runBlocking { other.api.sendGroupMessage(first.groupId, "said in first") }
        runBlocking { other.api.sendGroupMessage(second.groupId, "said in second") }
        join()
        openGroupTab()
        joinByCode(first.joinCode!!)
        text("said in first")
        joinByCode(second.joinCode!!)
        text("said in second")
        // The first group's history request is held and reached by switching to that group;
        // switching back holds the second group's request too.
        val late = hold("/groups/${first.groupId}/messages")
        pickGroup("Second group", "First group")
        until { late.reached.isCompleted }
        val history = hold("/groups/${second.groupId}/messages")
        pickGroup("First group", "Second group")
        until { history.reached.isCompleted }
        settle()
        // Sent while both histories are held, so it can only arrive live.
        runBlocking { other.api.sendGroupMessage(second.groupId, "said live") }
        text("said live")
        // Second's history is released first, then First's late one; the screen must keep Second's
        // messages, the live one included, and show nothing from First.
        history.release.complete(Unit)
        settle()
        late.release.complete(Unit)
        settle()
        text("said live")
        // The message list, found as the scrollable node holding the live message, is scrolled to
        // its top so the older history entry comes into view.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("said live"))).performScrollToIndex(0)
        text("said in second")
        assertTrue(compose.onAllNodesWithText("said in first").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aMessageSentAfterTheSocketClosedIsSkipped() {
        val other = OtherStudent("Hal")
        val group = runBlocking { other.api.createGroup("demo", "Hal's group") }
        val events = CopyOnWriteArrayList<WsEvent>()
        val socket = scope.launch { other.chat.observeEvents(group.groupId).collect { events += it } }
        // Waits for a first event so the socket is surely open before it is closed.
        until { events.isNotEmpty() }
        runBlocking { socket.cancelAndJoin() }
        // The test passes when this returns without throwing; there is nothing else to check.
        runBlocking { other.chat.sendMessage("nobody hears this") }
    }

    @Test
    fun aReactionIsSentAsAGroupMessage() {
        join()
        val group = createGroup("Reactors")
        text("\uD83D\uDCA1").performClick()
        // The reaction's label must come back as a group message's content through the app's API;
        // the last node with that label must then be on screen.
        until { runBlocking { koin<com.obdalia.viewer.data.remote.ObdaLiaApi>().getGroupMessages(group.groupId) }.any { it.content == "\uD83D\uDCA1" } }
        compose.onAllNodesWithText("\uD83D\uDCA1").onLast().assertIsDisplayed()
    }

    @Test
    fun ownStrokesAreSavedAndOthersLiveStrokesShow() {
        join()
        val group = createGroup("Sketchers")
        text("\u25BE Close").performClick()
        described("Annotate").performClick()
        text("Highlighter").performClick()
        // One 300 ms swipe from the centre, 150 by 80 pixels long, draws a single highlighter
        // stroke; the backend must then hold exactly one stroke for slide 3.
        described("Annotations").performTouchInput { swipe(center, center + Offset(150f, 80f), 300) }
        val api = koin<com.obdalia.viewer.data.remote.ObdaLiaApi>()
        until { runBlocking { api.getAnnotations(group.groupId, "cell-division-slide-3") }.strokes.size == 1 }
        assertEquals("highlighter", runBlocking { api.getAnnotations(group.groupId, "cell-division-slide-3") }.strokes.single().tool)
        annotations("1 saved, 0 live")
        val other = OtherStudent("Dev")
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        scope.launch { other.chat.observeEvents(group.groupId).collect {} }
        // Gives Dev's socket a fixed half second to connect before the stroke start is sent.
        Thread.sleep(500)
        // A start with no end counts as live, not saved.
        runBlocking { other.chat.sendStrokeStart("cell-division-slide-3", "#2563EB", 3f, "pen") }
        annotations("1 saved, 1 live")
        // Clear removes the app's saved stroke and leaves Dev's live one.
        text("Clear").performClick()
        annotations("0 saved, 1 live")
    }

    @Test
    fun aSlideLeftBeforeItsStrokesArriveKeepsTheShownSlidesStrokes() {
        join()
        val group = createGroup("Latecomers")
        text("\u25BE Close").performClick()
        val other = OtherStudent("Ian")
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        scope.launch { other.chat.observeEvents(group.groupId).collect {} }
        Thread.sleep(500)
        runBlocking {
            other.chat.sendStrokeStart("cell-division-slide-3", "#2563EB", 3f, "pen")
            other.chat.sendStrokePoints(listOf(StrokePoint(0.2f, 0.2f), StrokePoint(0.6f, 0.5f)))
            other.chat.sendStrokeEnd()
        }
        annotations("1 saved, 0 live")
        // Going back holds slide 2's annotation request, and returning to slide 3 holds that
        // slide's request too. Slide 3's answer is released first; slide 2's late answer after it
        // must not replace the strokes of slide 3.
        val left = hold("/annotations/slide/cell-division-slide-2")
        described("Previous").performClick()
        until { left.reached.isCompleted }
        val back = hold("/annotations/slide/cell-division-slide-3")
        described("Next").performClick()
        until { back.reached.isCompleted }
        back.release.complete(Unit)
        settle()
        left.release.complete(Unit)
        settle()
        annotations("1 saved, 0 live")
    }

    @Test
    fun privateMessagesNeedAGroupThenTravelBetweenMembers() {
        join()
        text("Private").performClick()
        // With no group yet, the Private tab only offers to join one, which opens the study group
        // dialog.
        text("Join a Group").performClick()
        text("Study group")
        text("Cancel").performClick()
        val group = createGroup("Whisperers")
        val other = OtherStudent("Eli")
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        val received = CopyOnWriteArrayList<WsEvent>()
        scope.launch { other.chat.observeEvents(group.groupId).collect { received += it } }
        // The backend names Eli, so his display name is read from the member list rather than
        // assumed.
        val eliName = runBlocking { other.api.getGroupMembers(group.groupId) }.single { it.userId == other.userId }.userName!!
        until { compose.onAllNodesWithText(eliName, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The open panel lies over the navigation bar: it is closed before another tab is picked.
        text("\u25BE Close").performClick()
        text("Private").performClick()
        text("New private chat").performClick()
        compose.onAllNodesWithText(eliName).onLast().performClick()
        compose.onAllNodesWithText("Create").onLast().performClick()
        text("Private message").performTextInput("psst")
        text("Send").performClick()
        text("psst")
        // Eli's socket must receive the whisper; his reply through the API must then show in the
        // app.
        until { received.any { it is WsEvent.WhisperReceived && it.message.messageText == "psst" } }
        val whisper = runBlocking { other.api.getWhispers(group.groupId) }.single()
        runBlocking { other.api.sendWhisperMessage(whisper.whisperId, "got it") }
        text("got it")
    }

    @Test
    fun aPrivateChatLeftBeforeItsMessagesArriveDoesNotFillTheNextOne() {
        join()
        val group = createGroup("Pairs")
        val other = OtherStudent("Ivy")
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        // The app's own user id, so that Ivy can open two private chats with it.
        val me = koin<IdentityStore>().getUserId()!!
        val first = runBlocking { other.api.createWhisper(group.groupId, listOf(me), "First chat") }
        val second = runBlocking { other.api.createWhisper(group.groupId, listOf(me), "Second chat") }
        runBlocking { other.api.sendWhisperMessage(first.whisperId, "only in first") }
        runBlocking { other.api.sendWhisperMessage(second.whisperId, "only in second") }
        text("\u25BE Close").performClick()
        text("Private").performClick()
        // First chat's messages are held while the app opens it, goes back and opens Second chat;
        // released late, they must not show in Second chat.
        val left = hold("/whispers/${first.whisperId}/messages")
        text("First chat").performClick()
        until { left.reached.isCompleted }
        text("Back").performClick()
        text("Second chat").performClick()
        text("only in second")
        left.release.complete(Unit)
        settle()
        text("only in second")
        assertTrue(compose.onAllNodesWithText("only in first").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aVoiceRoomWhoseConnectionFailsSaysSo() {
        // Voice needs the microphone permission, which Robolectric grants here so that no prompt
        // is involved.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        join()
        val group = createGroup("Callers")
        settle()
        // The voice socket request is held, then failed with an IOException, which the app must
        // report as a lost connection.
        val signaling = hold("/ws/groups/${group.groupId}")
        text("Join voice").performClick()
        until { signaling.reached.isCompleted }
        signaling.release.completeExceptionally(IOException("network lost"))
        text("Voice connection lost")
    }

    @Test
    fun groupVoiceJoinsTheRoomAndAnswersAClassmatesOffer() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        join()
        val group = createGroup("Talkers")
        text("Join voice").performClick()
        text("In voice: only you")
        val other = OtherStudent("Fay")
        runBlocking { other.api.joinGroup(group.joinCode!!) }
        val events = CopyOnWriteArrayList<VoiceSignalingClient.Event>()
        scope.launch {
            // Fay sends her join only once her socket reports Ready; events keeps everything she
            // receives, in order.
            other.voice.connect(group.groupId).collect { e ->
                events += e
                if (e is VoiceSignalingClient.Event.Ready) other.voice.sendJoin("Fay")
            }
        }
        text("In voice: Fay")
        val me = koin<IdentityStore>().getUserId()!!
        until { events.any { it is VoiceSignalingClient.Event.Roster } }
        // A minimal SDP offer addressed to the app's user; the app must send back an answer and at
        // least one ICE candidate.
        runBlocking { other.voice.sendOffer(me, """{"type":"offer","sdp":"v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"}""") }
        until { events.any { it is VoiceSignalingClient.Event.Answer && it.fromUserId == me } }
        until { events.any { it is VoiceSignalingClient.Event.Ice && it.fromUserId == me } }
        text("Mute").performClick()
        text("Unmute")
        text("Leave voice").performClick()
        text("Join voice")
        until { events.any { it is VoiceSignalingClient.Event.Leave && it.userId == me } }
        assertTrue(events.first() is VoiceSignalingClient.Event.Ready)
    }
}
