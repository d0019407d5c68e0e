// Stand-in for org.webrtc's audio device module: WebRTC is a native engine that cannot load on the
// JVM, so this holds only the members platform/VoiceMesh.kt calls. No audio device is opened.
package org.webrtc.audio

class JavaAudioDeviceModule private constructor() {
    fun release() {}

    class Builder internal constructor() {
        /**
         * Ignores the flag, unlike WebRTC, which stores it for the module.
         */
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(@Suppress("UNUSED_PARAMETER") context: android.content.Context) = Builder()
    }
}
