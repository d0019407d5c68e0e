/*
 * Both helpers act through the activity in ActivityHolder.current. With no activity, the screen
 * flag call does nothing and the permission request reports false.
 */
package com.obdalia.viewer.platform

import android.Manifest
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.core.content.ContextCompat

fun setKeepScreenOn(on: Boolean) {
    val activity = ActivityHolder.current ?: return
    // Window flags are changed on the activity's UI thread.
    activity.runOnUiThread {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun requestMicPermission(onResult: (Boolean) -> Unit) {
    val activity = ActivityHolder.current
    if (activity == null) { onResult(false); return }
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
        onResult(true)
        return
    }
    // The activity's registered launcher reports the result through micCallback.
    val launcher = ActivityHolder.micLauncher
    if (launcher == null) {
        // No launcher registered: fail cleanly without crashing.
        onResult(false)
        return
    }
    // The callback is stored before the launch so that the launcher's result can reach it. A
    // second request made before the first one returns replaces the first callback.
    ActivityHolder.micCallback = onResult
    launcher.launch(Manifest.permission.RECORD_AUDIO)
}
