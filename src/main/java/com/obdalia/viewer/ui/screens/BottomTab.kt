/*
 * Defines the four bottom navigation tabs, each pairing a display label with a Material icon.
 */
package com.obdalia.viewer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class BottomTab(val label: String, val icon: ImageVector) {
    CHAT("Chat", Icons.Default.Email),
    AI("AI", Icons.Default.Star),
    AUDIO("Audio", Icons.Default.PlayArrow),
    /**
     * The WHISPER constant is shown to users under the label "Private", so the label and the
     * constant name differ.
     */
    WHISPER("Private", Icons.Default.Lock)
}
