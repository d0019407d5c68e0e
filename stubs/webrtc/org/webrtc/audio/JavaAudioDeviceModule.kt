// Stand-in for org.webrtc's audio device module: WebRTC is a native engine that cannot load on the
// JVM, so this holds only the members platform/VoiceMesh.kt calls. No audio device is opened.
package org.webrtc.audio

class JavaAudioDeviceModule private constructor() {
    var released = false
        private set

    fun release() { released = true }

    class Builder internal constructor() {
        private var echoCanceler = false
        private var noiseSuppressor = false
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { echoCanceler = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { noiseSuppressor = use }
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(@Suppress("UNUSED_PARAMETER") context: android.content.Context) = Builder()
    }
}
