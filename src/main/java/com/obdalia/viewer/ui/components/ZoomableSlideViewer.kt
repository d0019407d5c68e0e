/*
 * Shows a slide image that can be pinch-zoomed and panned. The zoom and pan values are remembered
 * per imageUrl, so changing the slide resets them. Gestures update the values, and graphicsLayer
 * applies them when drawing.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

/**
 * The slide image, pinch-zoomable from 1x to 5x; a new image starts unzoomed.
 */
@Composable
fun ZoomableSlideViewer(imageUrl: String, modifier: Modifier = Modifier) {
    // Keying remember on imageUrl discards the old zoom when the URL changes, so each new image
    // starts at 1x.
    var scale by remember(imageUrl) { mutableFloatStateOf(1f) }
    var offset by remember(imageUrl) { mutableStateOf(Offset.Zero) }
    // The rotation argument is ignored, so a twist gesture has no effect.
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        // Back at 1x the offset resets to zero, so an unzoomed image can't be panned off centre.
        offset = if (scale == 1f) Offset.Zero else offset + pan
    }
    AsyncImage(
        model = imageUrl,
        contentDescription = "Slide",
        contentScale = ContentScale.Fit,
        modifier = modifier
            .fillMaxSize()
            .transformable(transform)
            .graphicsLayer {
                // The transform applies only at draw time, leaving layout and the gesture area at
                // the image's unscaled size.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
    )
}
