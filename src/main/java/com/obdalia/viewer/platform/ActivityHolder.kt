package com.obdalia.viewer.platform

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

/**
 * Holds a reference to the current Activity so platform helpers
 * can find an Activity context.
 */
object ActivityHolder {
    /**
     * Volatile so a value set on one thread is seen by readers on others; null while nothing is
     * held.
     */
    @Volatile
    var current: ComponentActivity? = null

    /** Launcher used to request the microphone permission from outside
     *  of an Activity context. */
    @Volatile
    var micLauncher: ActivityResultLauncher<String>? = null

    /** Pending callback for an in-flight mic-permission request. */
    @Volatile
    var micCallback: ((Boolean) -> Unit)? = null
}
