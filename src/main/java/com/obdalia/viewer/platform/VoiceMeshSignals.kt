package com.obdalia.viewer.platform

/** Signaling callbacks the [VoiceMesh] mesh uses to reach the relay. */
interface VoiceMeshSignals {
    fun sendOffer(targetUserId: String, sdpJson: String)
    fun sendAnswer(targetUserId: String, sdpJson: String)
    fun sendIce(targetUserId: String, candidateJson: String)
    /**
     * Fires on FAILED or CLOSED. The peer stays listed until removePeer.
     */
    fun onPeerClosed(userId: String)
}
