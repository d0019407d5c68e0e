/*
 * Runs one group voice session by pairing a peer-to-peer VoiceMesh with a signaling stream. Events
 * from the server update the participant list in uiState and pass SDP and ICE payloads into the
 * mesh. The mesh sends its own offers, answers and candidates back out through the
 * VoiceMeshSignals callbacks, and each send runs as a separate coroutine. The mesh must start
 * before signaling connects, and the join message goes out only once the server reports Ready.
 */
package com.obdalia.viewer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obdalia.viewer.data.websocket.VoiceSignalingClient
import com.obdalia.viewer.platform.VoiceMesh
import com.obdalia.viewer.platform.VoiceMeshSignals
import com.obdalia.viewer.platform.requestMicPermission
import com.obdalia.viewer.platform.setKeepScreenOn

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives group voice chat. Owns the signaling client and the
 * [VoiceMesh]; the UI reads [uiState] and forwards mute/leave actions.
 *
 * Lifecycle: [join] requests the mic permission, starts the mesh and
 * connects signaling. Everything is torn down by [leave], when the
 * connection ends, or when the view model is cleared.
 */
class GroupVoiceViewModel(
    private val signaling: VoiceSignalingClient
) : ViewModel(), VoiceMeshSignals {

    /**
     * Each change replaces the whole state with a copy, and teardown resets it to the defaults.
     */
    private val _uiState = MutableStateFlow(GroupVoiceUiState())
    val uiState: StateFlow<GroupVoiceUiState> = _uiState.asStateFlow()

    private var mesh: VoiceMesh? = null
    private var signalJob: Job? = null
    /**
     * Kept from join until the Ready event, because the join message can only be sent once the
     * server is ready.
     */
    private var pendingUsername: String? = null

    /** Request mic permission, then join the voice room. No-op if already in one. */
    fun join(groupId: String, username: String? = null) {
        // inVoice becomes true only after the mesh has started, so a second join made while the
        // permission prompt is still open is not blocked here.
        if (_uiState.value.inVoice) return
        pendingUsername = username
        requestMicPermission { granted ->
            if (granted) {
                startVoice(groupId)
            } else {
                _uiState.value = _uiState.value.copy(
                    error = "Microphone permission denied"
                )
            }
        }
    }

    private fun startVoice(groupId: String) {
        // The mesh gets this view model as its outgoing signal sink.
        val newMesh = VoiceMesh(this)
        // On failure the mesh is dropped, and the earlier state stays in place with the error
        // added.
        if (!newMesh.start()) {
            _uiState.value = _uiState.value.copy(
                error = "Voice engine failed to start"
            )
            return
        }
        mesh = newMesh
        // Clears any earlier participants, mute flag and error.
        _uiState.value = GroupVoiceUiState(inVoice = true)
        setKeepScreenOn(true)

        signalJob = viewModelScope.launch {
            try {
                // collect suspends until the stream completes or throws, so the code after it runs
                // only when the connection ends.
                signaling.connect(groupId).collect { event ->
                    when (event) {
                        is VoiceSignalingClient.Event.Ready -> {
                            signaling.sendJoin(pendingUsername)
                        }
                        is VoiceSignalingClient.Event.Roster -> {
                            // Mesh rule: every newcomer dials the peers
                            // already in the room; existing peers simply
                            // wait for those offers.
                            event.participants.forEach { participant ->
                                addParticipant(participant.userId, participant.username)
                                mesh?.offerTo(participant.userId)
                            }
                        }
                        is VoiceSignalingClient.Event.Join -> {
                            addParticipant(event.userId, event.username)
                        }
                        is VoiceSignalingClient.Event.Leave -> {
                            dropParticipant(event.userId)
                        }
                        is VoiceSignalingClient.Event.Offer -> {
                            // Adds the sender first so that an offerer appears in the list even if
                            // no Join was seen for it; addParticipant ignores repeats.
                            addParticipant(event.fromUserId, event.username)
                            mesh?.handleOffer(event.fromUserId, event.sdpJson)
                        }
                        is VoiceSignalingClient.Event.Answer -> {
                            mesh?.handleAnswer(event.fromUserId, event.sdpJson)
                        }
                        is VoiceSignalingClient.Event.Ice -> {
                            mesh?.handleIce(event.fromUserId, event.candidateJson)
                        }
                    }
                }
                // Signaling stream ended.
                teardown()
            } catch (_: Exception) {
                // When leave or onCleared has already torn down, the cancellation arrives after
                // inVoice is false, so no "connection lost" error is shown.
                if (_uiState.value.inVoice) {
                    // After teardown, which resets the state, so the error stays shown.
                    teardown()
                    _uiState.value = _uiState.value.copy(
                        error = "Voice connection lost"
                    )
                }
            }
        }
    }

    /** Toggle the local microphone on or off. */
    fun toggleMute() {
        // The flag flips in the state even when there is no mesh.
        val muted = !_uiState.value.muted
        mesh?.setMuted(muted)
        _uiState.value = _uiState.value.copy(muted = muted)
    }

    /** Leave the voice room and release all resources. */
    fun leave() {
        // Runs as a coroutine so that sendLeave can suspend, and teardown runs whether or not that
        // send succeeds.
        viewModelScope.launch {
            try {
                signaling.sendLeave()
            } catch (_: Exception) { /* tear down even if the leave message fails */ }
            teardown()
        }
    }

    private fun teardown() {
        signalJob?.cancel()
        signalJob = null
        mesh?.stop()
        mesh = null
        // Only inVoice sessions turned keep-screen-on on, so only they turn it off.
        if (_uiState.value.inVoice) setKeepScreenOn(false)
        _uiState.value = GroupVoiceUiState()
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    private fun addParticipant(userId: String, username: String) {
        val list = _uiState.value.participants
        // Repeated ids are skipped. For example, a user who appears in the Roster and then sends
        // an Offer is still listed once.
        if (list.any { it.userId == userId }) return
        _uiState.value = _uiState.value.copy(
            participants = list + VoiceParticipant(userId, username)
        )
    }

    private fun dropParticipant(userId: String) {
        // Closes the mesh connection as well as removing the user from the list.
        mesh?.removePeer(userId)
        _uiState.value = _uiState.value.copy(
            participants = _uiState.value.participants.filterNot { it.userId == userId }
        )
    }

    // VoiceMeshSignals — mesh → server direction.
    override fun sendOffer(targetUserId: String, sdpJson: String) {
        viewModelScope.launch {
            // Send failures are dropped silently, and the mesh is not told about them.
            try { signaling.sendOffer(targetUserId, sdpJson) } catch (_: Exception) {}
        }
    }

    override fun sendAnswer(targetUserId: String, sdpJson: String) {
        viewModelScope.launch {
            try { signaling.sendAnswer(targetUserId, sdpJson) } catch (_: Exception) {}
        }
    }

    override fun sendIce(targetUserId: String, candidateJson: String) {
        viewModelScope.launch {
            try { signaling.sendIce(targetUserId, candidateJson) } catch (_: Exception) {}
        }
    }

    override fun onPeerClosed(userId: String) {
        // Posted to viewModelScope so that the state change runs on its main dispatcher rather
        // than on the mesh's calling thread.
        viewModelScope.launch { dropParticipant(userId) }
    }

    override fun onCleared() {
        // Stops the signaling job and the mesh before the scope is cancelled by the base class.
        teardown()
        super.onCleared()
    }
}
