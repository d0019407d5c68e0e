package com.obdalia.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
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
        // Readies the native graphics runtime's decoder on this thread before Coil decodes on its
        // own threads, where its first use cannot find the JDK's classes.
        File("stubs/backend/sample/demo/talks/cell-division/slides/1.png").readBytes().let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        join()
        compose.onAllNodesWithContentDescription("Thumbnail")[0].performClick()
        text("1 / 3")
        // Let the slide and thumbnails arrive and draw.
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) { compose.waitForIdle(); Thread.sleep(100) }
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/viewer.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${out.absolutePath}")
    }
}
