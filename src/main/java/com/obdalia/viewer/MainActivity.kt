package com.obdalia.viewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.obdalia.viewer.platform.ActivityHolder

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Expose this Activity to platform code. The activity-result launcher has to be
        // registered during onCreate, before the activity is started.
        ActivityHolder.current = this
        ActivityHolder.micLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            ActivityHolder.micCallback?.invoke(granted)
            // One-shot: cleared after firing, so each request sets its own callback and an old one
            // never runs twice.
            ActivityHolder.micCallback = null
        }

        setContent { App() }
    }

    override fun onDestroy() {
        // Only clear the holder if it still points at this instance.
        if (ActivityHolder.current === this) {
            // On recreation the new instance's onCreate can run before this onDestroy, so clearing
            // unconditionally would drop its launcher.
            ActivityHolder.current = null
            ActivityHolder.micLauncher = null
            ActivityHolder.micCallback = null
        }
        super.onDestroy()
    }
}
