package com.belribex.slow_shutter

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private fun grid(activity: GalleryActivity) = activity.findViewById<RecyclerView>(R.id.recView)

    @Test
    fun gridOpensAtTheEndInThreeSquareColumnsAndKeepsItsPosition() {
        Captures.add(30)
        val controller = Robolectric.buildActivity(GalleryActivity::class.java).setup()
        val recView = grid(controller.get())
        val layout = recView.layoutManager as GridLayoutManager
        assertEquals(30, recView.adapter!!.itemCount)
        assertEquals(3, layout.spanCount)
        assertEquals(29, layout.findLastVisibleItemPosition())
        val cell = recView.getChildAt(0).findViewById<View>(R.id.img)
        assertEquals(controller.get().resources.displayMetrics.widthPixels / 3, cell.layoutParams.width)
        assertEquals(cell.layoutParams.width, cell.layoutParams.height)

        recView.scrollToPosition(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        controller.recreate()
        assertEquals(0, (grid(controller.get()).layoutManager as GridLayoutManager).findFirstVisibleItemPosition())

        controller.get().findViewById<View>(R.id.btnClose).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun landscapeHasFiveColumns() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(5, (grid(activity).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun videoCellsShowTheirDuration() {
        val app = RuntimeEnvironment.getApplication()
        for ((name, millis) in listOf("short.mp4" to "65000", "long.mp4" to "3725000")) {
            val file = Captures.file(name)
            ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app, Uri.parse("file:///$file")),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis
            )
        }
        val recView = grid(Robolectric.buildActivity(GalleryActivity::class.java).setup().get())
        val lengths = (0..1).map {
            val cell = recView.findViewHolderForAdapterPosition(it)!!.itemView
            assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.iconVideo).visibility)
            cell.findViewById<TextView>(R.id.txtLength).text.toString()
        }
        assertEquals(listOf("01:05", "01:02:05"), lengths)
    }
}

/** Capture files in Pictures/<folder_name>, added to the list as the shutter adds them. */
object Captures {
    fun dir() = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        RuntimeEnvironment.getApplication().getString(R.string.folder_name)
    )

    fun file(name: String): File {
        val file = File(dir().apply { mkdirs() }, name)
        file.outputStream().use {
            if (name.endsWith("jpg")) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        FileManager.instance.add(file)
        return file
    }

    fun add(count: Int): List<File> = (1..count).map { file("$it.jpg") }
}
