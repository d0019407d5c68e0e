/*
 * Runs an audio-only WebRTC mesh where each remote user id maps to one PeerConnection that carries
 * the local microphone track. start() must run first: it builds the factory, mic track and
 * communication audio mode, and until then createPeer returns null, so every signaling entry point
 * quietly does nothing. offerTo and handleOffer create peers on demand, while handleAnswer and
 * handleIce only act on peers already in the map. SDP and ICE travel as JSON strings through
 * VoiceMeshSignals. stop() closes every peer, disposes the media objects and restores the saved
 * audio mode.
 */
package com.obdalia.viewer.platform

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * Viewer-side WebRTC audio mesh — full-mesh peer connections, audio only.
 * Every peer gets our local audio track.
 *
 * This owns the factory + per-peer [PeerConnection]s and exposes a thin
 * signaling API (offer/answer/ICE as [SessionDescription]/[IceCandidate]
 * the caller round-trips through the relay as strings). Signaling is
 * injected via [VoiceMeshSignals] so this file stays wire-format-agnostic.
 */
class VoiceMesh(private val signals: VoiceMeshSignals) {

    /**
     * Stays null until start() succeeds and again after stop(). createPeer checks it to decide
     * whether a connection can be built.
     */
    private var factory: PeerConnectionFactory? = null
    private var localTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /**
     * Keyed by remote user id, so each user has at most one connection. Entries are removed only
     * by removePeer or stop.
     */
    private val peers = HashMap<String, PeerConnection>()
    private val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
    )

    /** Initialize the factory + local mic track. */
    fun start(): Boolean {
        return try {
            // The Android Context comes from the Koin container. It is needed for the audio device
            // module and for AudioManager.
            val ctx = org.koin.mp.KoinPlatform.getKoin()
                .get<android.content.Context>()
            // The process-wide WebRTC initialization has to happen before
            // PeerConnectionFactory.builder() is used.
            ensureFactoryInitialized(ctx)
            val adm = org.webrtc.audio.JavaAudioDeviceModule.builder(ctx)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .createPeerConnectionFactory()
            adm.release() // factory already holds what it needs
            audioSource = factory!!.createAudioSource(MediaConstraints())
            localTrack = factory!!.createAudioTrack("obdalia-mic", audioSource)
            // Force voice-communication mode + speakerphone; the previous mode
            // is restored in stop().
            val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE)
                as android.media.AudioManager
            // The mode is saved before it is overwritten so that stop() can put it back.
            previousAudioMode = am.mode
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true
            true
        } catch (e: Exception) {
            // Any failure in the steps above ends up here, and the caller only gets false.
            println("[VoiceMesh] start failed: ${e.message}")
            false
        }
    }

    /**
     * Returns the existing connection if the user already has one, so repeated offers or offers in
     * both directions reuse it. Returns null when there is no factory or WebRTC refuses to create
     * the connection.
     */
    private fun createPeer(userId: String): PeerConnection? {
        peers[userId]?.let { return it }
        val f = factory ?: return null
        val pc = f.createPeerConnection(
            PeerConnection.RTCConfiguration(iceServers).apply {
                // Unified Plan is the SDP mode that supports the addTrack call used below.
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) {
                    // The candidate is sent as a JSON object with the keys candidate, sdpMid and
                    // sdpMLineIndex. handleIce reads the same keys on the receiving side.
                    signals.sendIce(userId, JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex).toString())
                }
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    // Only FAILED and CLOSED are reported. The map entry stays in place until the
                    // caller calls removePeer.
                    if (newState == PeerConnection.PeerConnectionState.FAILED ||
                        newState == PeerConnection.PeerConnectionState.CLOSED) {
                        signals.onPeerClosed(userId)
                    }
                }
                override fun onAddStream(stream: MediaStream) {}
                override fun onSignalingChange(state: PeerConnection.SignalingState) {}
                override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(dataChannel: org.webrtc.DataChannel) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(receiver: org.webrtc.RtpReceiver, mediaStreams: Array<out MediaStream>) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            },
        ) ?: return null
        // The track is attached before the connection is returned, so the first offer or answer
        // already includes an audio sender.
        localTrack?.let { t -> pc.addTrack(t, listOf("obdalia-voice")) }
        peers[userId] = pc
        return pc
    }

    /** Create an offer to a joined peer and emit it to signaling. */
    fun offerTo(userId: String) {
        val pc = createPeer(userId) ?: return
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The result of setLocalDescription is ignored, and the offer is sent without
                // waiting for it to finish.
                pc.setLocalDescription(SdpObserverAdapter(), desc)
                signals.sendOffer(userId, sdpToJson(desc))
            }
        }, MediaConstraints())
    }

    fun handleOffer(userId: String, sdpJson: String) {
        val pc = createPeer(userId) ?: return
        val remote = sdpFromJson(sdpJson) ?: return
        // The answer is created only after the remote offer has been applied. A failure at any
        // step ends the exchange without sending anything.
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        pc.setLocalDescription(SdpObserverAdapter(), desc)
                        signals.sendAnswer(userId, sdpToJson(desc))
                    }
                }, MediaConstraints())
            }
        }, remote)
    }

    fun handleAnswer(userId: String, sdpJson: String) {
        // No peer is created here, so an answer from an unknown user is dropped.
        val pc = peers[userId] ?: return
        val remote = sdpFromJson(sdpJson) ?: return
        pc.setRemoteDescription(SdpObserverAdapter(), remote)
    }

    fun handleIce(userId: String, candidateJson: String) {
        // Candidates that arrive before this user's connection exists are discarded, not queued.
        val pc = peers[userId] ?: return
        try {
            val o = JSONObject(candidateJson)
            // When keys are missing, sdpMid falls back to "0" and the line index falls back to 0.
            pc.addIceCandidate(IceCandidate(
                o.optString("sdpMid", "0"),
                o.optInt("sdpMLineIndex", 0),
                o.optString("candidate"),
            ))
        } catch (e: Exception) {
            println("[VoiceMesh] bad ICE candidate: ${e.message}")
        }
    }

    fun removePeer(userId: String) {
        // The connection is removed from the map before it is closed, and any error from close is
        // swallowed.
        peers.remove(userId)?.let { pc ->
            try { pc.close() } catch (_: Exception) {}
        }
    }

    fun setMuted(muted: Boolean) {
        // Disabling the track keeps its sender in place, so muting needs no renegotiation.
        localTrack?.setEnabled(!muted)
    }

    fun stop() {
        // Peers are closed first, then the track, the source and the factory are disposed, in the
        // order they depend on each other.
        peers.values.forEach { try { it.close() } catch (_: Exception) {} }
        peers.clear()
        try { localTrack?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        try { factory?.dispose() } catch (_: Exception) {}
        localTrack = null; audioSource = null; factory = null
        try {
            val ctx = org.koin.mp.KoinPlatform.getKoin().get<android.content.Context>()
            val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE)
                as android.media.AudioManager
            // If start() never reached the save step, this restores MODE_NORMAL, the field's
            // default.
            am.mode = previousAudioMode
            am.isSpeakerphoneOn = false
        } catch (_: Exception) {}
    }

    private var previousAudioMode = android.media.AudioManager.MODE_NORMAL

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees the flag set by another thread.
         */
        @Volatile private var factoryInitialized = false
        private fun ensureFactoryInitialized(ctx: android.content.Context) {
            // This unlocked fast path works together with the re-check inside synchronized, so
            // initialize runs only once per process.
            if (factoryInitialized) return
            synchronized(this) {
                if (!factoryInitialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(ctx)
                            .createInitializationOptions()
                    )
                    factoryInitialized = true
                }
            }
        }
    }

    /**
     * The type is written in canonical form, for example "offer" or "answer", which is what
     * sdpFromJson parses.
     */
    private fun sdpToJson(desc: SessionDescription): String =
        JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description).toString()

    /**
     * Returns null and logs when the JSON is malformed or the type or sdp key is missing or
     * invalid.
     */
    private fun sdpFromJson(json: String): SessionDescription? = try {
        val o = JSONObject(json)
        SessionDescription(
            SessionDescription.Type.fromCanonicalForm(o.getString("type")),
            o.getString("sdp"),
        )
    } catch (e: Exception) {
        println("[VoiceMesh] bad SDP: ${e.message}"); null
    }
}
