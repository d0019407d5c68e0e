/*
 * Provides the app's Material 3 theme: fixed colour constants feed a dark and a light scheme, and
 * ObdaLiaTheme picks one and wraps the given content in MaterialTheme.
 */
package com.obdalia.viewer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Emerald = Color(0xFF10B981)
val EmeraldDark = Color(0xFF059669)
val BackgroundDark = Color(0xFF0F172A)
val SurfaceDark = Color(0xFF1E293B)
val TextLight = Color(0xFFF8FAFC)

/**
 * Emerald accents over the slate background and surface, with light text on both.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Emerald,
    onPrimary = Color.White,
    secondary = EmeraldDark,
    background = BackgroundDark,
    onBackground = TextLight,
    surface = SurfaceDark,
    onSurface = TextLight,
)

/**
 * Mirrors the dark scheme, reusing BackgroundDark as the text colour on white and pale surfaces.
 */
private val LightColorScheme = lightColorScheme(
    primary = Emerald,
    onPrimary = Color.White,
    secondary = EmeraldDark,
    background = Color.White,
    onBackground = BackgroundDark,
    surface = Color(0xFFF1F5F9),
    onSurface = BackgroundDark,
)

/**
 * darkTheme defaults to the system setting, so callers pass it only to force a mode.
 */
@Composable
fun ObdaLiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
