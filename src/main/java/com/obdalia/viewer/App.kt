/*
 * Root composable that wraps the app's root content in ObdaLiaTheme.
 */
package com.obdalia.viewer

import androidx.compose.runtime.Composable
import com.obdalia.viewer.ui.theme.ObdaLiaTheme

@Composable
fun App() {
    ObdaLiaTheme {
        AppRoot()
    }
}
