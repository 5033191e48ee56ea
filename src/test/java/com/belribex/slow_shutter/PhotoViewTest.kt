package com.belribex.slow_shutter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.getstream.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoViewTest {

    /**
     * One storage tree for the captures and the provider's root, as on a device (the host keeps
     * public folders apart from the storage root), at one place for the whole run, since
     * FileProvider keeps the first root it reads.
     */
    @Before
    fun storage() {
        val root = File("target/storage").absoluteFile
        root.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    }

    private fun open(pos: Int) = Robolectric.buildActivity(
        PhotoViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity::class.java).putExtra("pos", pos)
    ).setup().get()

    private fun title(activity: Activity) = activity.findViewById<TextView>(ViewIds.txtTitle).text.toString()

    private fun pager(activity: Activity) = activity.findViewById<ViewPagerFixed>(ViewIds.viewPager)

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
    }

    @Test
    fun pagesFromTheTappedCaptureAndTapTogglesBars() {
        Captures.add(3)
        val activity = open(1)
        assertEquals("2/3", title(activity))
        pager(activity).currentItem = 2
        assertEquals("3/3", title(activity))

        val photo = (0 until pager(activity).childCount).map { pager(activity).getChildAt(it) }
            .filterIsInstance<PhotoView>().first { it.left == pager(activity).scrollX }
        CameraHost.until { photo.drawable != null }
        val bar = activity.findViewById<View>(ViewIds.layBar)
        tap(photo)
        assertEquals(View.GONE, bar.visibility)
        tap(photo)
        assertEquals(View.VISIBLE, bar.visibility)

        activity.onBackPressed()
        assertEquals(2, shadowOf(activity).resultIntent.getIntExtra("newPosition", -1))
    }

    @Test
    fun shareSendsTheCurrentFileThroughTheChooser() {
        val file = Captures.add(1).single()
        val activity = open(0)
        activity.findViewById<View>(ViewIds.btnShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.belribex.slow_shutter.provider", uri.authority)
        assertTrue(uri.path!!.endsWith(file.name))
    }

    @Test
    fun deleteAsksThenRemovesAndMovesToTheNeighbour() {
        val files = Captures.add(3)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup()
        gallery.pause()
        val activity = open(2)
        activity.findViewById<View>(ViewIds.btnDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete photo", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(
            "Are you sure you want to delete this photo?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The display draws frames while the pager scrolls to the neighbour.
        val screen = Canvas(Bitmap.createBitmap(pager(activity).width, pager(activity).height, Bitmap.Config.ARGB_8888))
        repeat(60) {
            idle(16)
            activity.window.decorView.draw(screen)
        }
        assertFalse(files[2].exists())
        assertEquals(2, FileManager.instance.size())
        assertEquals(1, pager(activity).currentItem)
        assertEquals("2/2", title(activity))

        gallery.resume()
        assertFalse(FileManager.instance.dirty)
        idle(0)
        assertEquals(2, gallery.get().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recView).childCount)
    }

    @Test
    fun deletingTheLastOneClosesTheViewer() {
        val file = Captures.add(1).single()
        val activity = open(0)
        activity.findViewById<View>(ViewIds.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertFalse(file.exists())
        assertEquals(0, FileManager.instance.size())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoPageOpensThePlayer() {
        val file = Captures.file("clip.mp4")
        val activity = open(0)
        val page = pager(activity).getChildAt(0) as FrameLayout
        page.getChildAt(1).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        assertEquals("com.belribex.slow_shutter.provider", play.data!!.authority)
        assertTrue(play.data!!.path!!.endsWith(file.name))
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
