/*
 * Runs startup under Robolectric through CameraHost, renders the activity's window and reads the
 * camera view's cached frame, saving both for inspection.
 */
package com.belribex.slow_shutter

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app as Android does and lets the camera run: `mvn test -Dtest=StartApp` (left out of
 * the normal test run). MainActivity is launched through its launcher intent, the camera view gets
 * its surface, ten frames of a bright spot moving across a dark field come from the camera, and
 * PNGs of the screen and of the last preview frame are written under target/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = CameraHost.startMain().get()
        for (step in 0 until 10) {
            // The spot's centre moves 24 pixels per frame, from x=40 on the first frame to x=256
            // on the tenth.
            val cx = 40 + step * 24
            // Pixels within radius 20 of (cx, 120), where the squared distance is under 400, get
            // 235, and the rest get 30.
            CameraHost.push(activity, CameraHost.frame { x, y ->
                if ((x - cx) * (x - cx) + (y - 120) * (y - 120) < 400) 235 else 30
            })
        }
        val decor = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out to a nonzero size.
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        val preview = CameraHost.field(CameraHost.cameraView(activity), "mCacheBitmap") as Bitmap
        for ((name, bitmap) in listOf("screen.png" to screen, "preview.png" to preview)) {
            val file = File("target", name).absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote $file")
        }
    }
}
