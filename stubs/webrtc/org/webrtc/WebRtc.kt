// Stand-in for org.webrtc: WebRTC is a native engine that cannot load on the JVM, so this holds only
// the members platform/VoiceMesh.kt and SdpObserverAdapter.kt call. It sends no media: it writes
// offers and answers as SDP text, keeps the signaling state, and gathers one host ICE candidate per
// local description, so the voice signalling between viewers runs for real.
package org.webrtc

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(form: String): Type = valueOf(form.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints

class MediaStream

class DataChannel

class RtpReceiver

// No media flows, so enabling and disposing a track change nothing.
open class MediaStreamTrack internal constructor(private val trackId: String) {
    fun id(): String = trackId
    fun setEnabled(enable: Boolean): Boolean = true
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class AudioSource internal constructor() {
    fun dispose() {}
}

class PeerConnectionFactory private constructor() {
    // Callbacks come on one signaling thread per factory, as the native library does.
    private val signalingThread = Executors.newSingleThreadExecutor { r -> Thread(r, "signaling").apply { isDaemon = true } }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    /**
     * The configuration, with its ICE servers and SDP semantics, is ignored, and a connection is
     * always returned; the library can return null when it fails to create one.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer, signalingThread::execute)

    fun dispose() { signalingThread.shutdown() }

    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(@Suppress("UNUSED_PARAMETER") context: android.content.Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * The audio device module is dropped, so no microphone or speaker is opened; the library
         * routes the factory's audio through it.
         */
        fun setAudioDeviceModule(@Suppress("UNUSED_PARAMETER") module: org.webrtc.audio.JavaAudioDeviceModule) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    companion object {
        @Volatile private var initialized = false
        @JvmStatic fun initialize(@Suppress("UNUSED_PARAMETER") options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(
    private val observer: Observer,
    private val post: (Runnable) -> Unit,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer internal constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onConnectionChange(newState: PeerConnectionState) {}
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    var signalingState = SignalingState.STABLE
        private set
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    /**
     * The library returns an RtpSender and fires onRenegotiationNeeded. This stub only reports
     * whether the list grew and fires nothing.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): Boolean = tracks.add(track)

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signalingState == SignalingState.CLOSED) observer.onCreateFailure("closed")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("sendrecv")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) observer.onCreateFailure("no remote offer in $signalingState")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("sendrecv")))
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) = post {
        val next = when {
            desc.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            desc.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> null
        }
        if (next == null) { observer.onSetFailure("cannot set local ${desc.type} in $signalingState"); return@post }
        localDescription = desc
        changeSignaling(next)
        observer.onSetSuccess()
        gatherCandidates()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) = post {
        val next = when {
            desc.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
            desc.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> null
        }
        // The SDP text is only checked for its "v=0" opening and is never parsed, and PRANSWER and
        // ROLLBACK always fail. The library parses the whole description and handles those types
        // too.
        if (next == null || !desc.description.startsWith("v=0")) {
            observer.onSetFailure("cannot set remote ${desc.type} in $signalingState"); return@post
        }
        remoteDescription = desc
        changeSignaling(next)
        observer.onSetSuccess()
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) return false
        synchronized(remoteCandidates) { remoteCandidates += candidate }
        post { connectIfReady() }
        return true
    }

    fun close() {
        post {
            if (signalingState == SignalingState.CLOSED) return@post
            changeSignaling(SignalingState.CLOSED)
            observer.onIceConnectionChange(IceConnectionState.CLOSED)
            observer.onConnectionChange(PeerConnectionState.CLOSED)
        }
    }

    private fun changeSignaling(state: SignalingState) {
        signalingState = state
        observer.onSignalingChange(state)
    }

    private fun gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // Only one loopback host candidate is offered, and the ICE servers are never contacted.
        // The library gathers candidates from the network interfaces and the configured servers.
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    // Connected once both descriptions are applied and the peer's candidate has arrived.
    private fun connectIfReady() {
        val ready = signalingState == SignalingState.STABLE && localDescription != null &&
            remoteDescription != null && synchronized(remoteCandidates) { remoteCandidates.isNotEmpty() }
        if (!ready || connected) return
        connected = true
        // CONNECTED is reported with no CHECKING step and no connectivity check, and onAddTrack
        // never fires. The library reports CONNECTED only after a candidate pair succeeds.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private var connected = false
    private val port = 50000 + (ids.incrementAndGet() % 10000).toInt()

    private fun sdp(direction: String): String = buildString {
        append("v=0\r\no=- ${ids.incrementAndGet()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if (tracks.isNotEmpty()) {
            append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=$direction\r\na=rtpmap:111 opus/48000/2\r\n")
            tracks.forEach { append("a=msid:- ${it.id()}\r\n") }
        }
    }

    private companion object {
        val ids = AtomicLong(System.nanoTime() % 1_000_000)
    }
}
