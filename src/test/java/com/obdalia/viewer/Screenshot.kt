/*
 * Renders with Robolectric's native graphics, so drawing the window's root view into an ARGB
 * bitmap gives real pixels; the bitmap is then written as a PNG relative to the working directory.
 */
package com.obdalia.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import coil3.ImageLoader
import coil3.SingletonImageLoader
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the app joins the sample session, opens its first slide and saves the
 * viewer to target/viewer.png. Not part of the suite (run with -Dtest=Screenshot).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Screenshot : AppTest() {
    @Test
    fun viewer() {
        // Coil decodes on the main thread here: the native graphics runtime's ImageDecoder keeps
        // the JNI handle of the thread that first used it, and aborts the JVM on any other thread.
        SingletonImageLoader.setUnsafe { context -> ImageLoader.Builder(context).decoderCoroutineContext(Dispatchers.Main).build() }
        join()
        // The first thumbnail is slide 1, as 1 / 3 confirms.
        compose.onAllNodesWithContentDescription("Thumbnail")[0].performClick()
        text("1 / 3")
        // Let the slide and thumbnails arrive and draw.
        val end = System.currentTimeMillis() + 3_000
        // Idles and sleeps in turns for a fixed three seconds, because a single idle may return
        // before the images have drawn.
        while (System.currentTimeMillis() < end) { compose.waitForIdle(); Thread.sleep(100) }
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/viewer.png")
        // PNG is lossless, so the quality of 100 is ignored.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${out.absolutePath}")
    }
}
