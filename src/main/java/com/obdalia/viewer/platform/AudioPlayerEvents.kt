/*
 * Callbacks fired by AudioPlayer, with times in seconds; each defaults to a no-op.
 */
package com.obdalia.viewer.platform

class AudioPlayerEvents(
    val onPosition: (seconds: Float) -> Unit = {},
    val onDuration: (seconds: Float) -> Unit = {},
    val onEnded: () -> Unit = {},
)
