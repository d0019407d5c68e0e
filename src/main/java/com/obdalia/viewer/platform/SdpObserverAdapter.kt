/*
 * A no-op SdpObserver base, so subclasses override only the callbacks they need. Create and set
 * failures are printed to stdout with a [VoiceMesh] prefix.
 */
package com.obdalia.viewer.platform

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { println("[VoiceMesh] SDP create failure: $error") }
    override fun onSetFailure(error: String?) { println("[VoiceMesh] SDP set failure: $error") }
}
