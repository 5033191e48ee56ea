package com.belribex.slow_shutter

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.belribex.slow_shutter.CameraHost.awaitSaves
import com.belribex.slow_shutter.CameraHost.captures
import com.belribex.slow_shutter.CameraHost.frame
import com.belribex.slow_shutter.CameraHost.push
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val white = frame { _, _ -> 235 }
    private val black = frame { _, _ -> 16 }

    private fun preview(activity: MainActivity): Int =
        Color.red((CameraHost.field(CameraHost.cameraView(activity), "mCacheBitmap") as Bitmap).getPixel(10, 10))

    private fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun tick(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun startSetsUpTheAppAndDeliversCameraFrames() {
        val activity = CameraHost.startMain().get()
        assertTrue(LongExposureApplication.instance === RuntimeEnvironment.getApplication())
        assertTrue(ImageLoader.getInstance().isInited)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        push(activity, white)
        assertEquals(255, preview(activity))
    }

    @Test
    fun previewShowsTheRunningBlendWeightedBySlider() {
        val activity = CameraHost.startMain().get()
        activity.findViewById<SeekBar>(R.id.thrSeekBar).progress = 3
        push(activity, white)
        assertEquals(64, preview(activity), 1)
        push(activity, black)
        assertEquals(48, preview(activity), 1)
        push(activity, white)
        assertEquals(100, preview(activity), 1)
    }

    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertTrue("expected $expected, was $actual", Math.abs(expected - actual) <= delta)

    @Test
    fun sliderLabelShowsWeightAndRefreshResetsIt() {
        val activity = CameraHost.startMain().get()
        val label = activity.findViewById<TextView>(R.id.thrValue)
        activity.findViewById<SeekBar>(R.id.thrSeekBar).progress = 3
        assertEquals("0.25", label.text.toString())
        activity.findViewById<View>(R.id.refreshBtn).performClick()
        assertEquals("1.00", label.text.toString())
    }

    @Test
    fun shutterSavesTheNextFrameAndShowsIt() {
        grantStorage()
        val activity = CameraHost.startMain().get()
        val thumbnail = activity.findViewById<ImageView>(R.id.imgGallery)
        val placeholder = thumbnail.drawable
        activity.findViewById<View>(R.id.captureBtn).performClick()
        push(activity, white)
        awaitSaves()
        CameraHost.until { thumbnail.drawable !== placeholder }
        val saved = captures().single()
        assertTrue(saved.name.matches(Regex("\\d+\\.jpg")))
        assertFalse(File("/proc/self/fd").listFiles()!!.any { it.canonicalPath == saved.canonicalPath })
        val bitmap = BitmapFactory.decodeFile(saved.path)
        assertEquals(CameraHost.WIDTH, bitmap.width)
        assertEquals(CameraHost.HEIGHT, bitmap.height)
        assertEquals(saved.path, FileManager.instance.getPath(FileManager.instance.size() - 1))
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)
        push(activity, white)
        awaitSaves()
        assertEquals(1, captures().size)
    }

    @Test
    fun shutterWithoutStoragePermissionAsksAndRefusalIsShown() {
        val activity = CameraHost.startMain().get()
        activity.findViewById<View>(R.id.captureBtn).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        push(activity, white)
        awaitSaves()
        assertTrue(captures().isEmpty())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Permission needed to capture an image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selfTimerCountsDownAndCapturesAtZero() {
        grantStorage()
        val activity = CameraHost.startMain().get()
        val timerBtn = activity.findViewById<View>(R.id.timerBtn)
        val rows = activity.findViewById<RecyclerView>(R.id.timerRecycler)
        val label = activity.findViewById<TextView>(R.id.timerTxt)
        val shutter = activity.findViewById<View>(R.id.captureBtn)
        timerBtn.performClick()
        assertEquals(View.VISIBLE, rows.visibility)
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("5 SEC", first.text.toString())
        first.performClick()
        shutter.performClick()
        tick(1)
        assertEquals("4", label.text.toString())
        push(activity, white)
        awaitSaves()
        assertTrue(captures().isEmpty())
        tick(4)
        assertEquals("", label.text.toString())
        push(activity, white)
        awaitSaves()
        assertEquals(1, captures().size)

        // A second press during a countdown captures at once.
        shutter.performClick()
        tick(1)
        shutter.performClick()
        assertEquals("", label.text.toString())
        push(activity, white)
        awaitSaves()
        assertEquals(2, captures().size)

        // Tapping the selected row again clears it: no countdown.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shutter.performClick()
        tick(1)
        assertEquals("", label.text.toString())
        timerBtn.performClick()
        assertEquals(View.INVISIBLE, rows.visibility)
    }

    @Test
    fun linesButtonSwitchesGridAndKeepsTheChoice() {
        val activity = CameraHost.startMain().get()
        val lines = activity.findViewById<View>(R.id.linesBtn)
        val grid = activity.findViewById<CameraGridView>(R.id.cameraGrid)
        assertTrue(lines.isSelected)
        assertFalse(grid.isShowOnlyTarget)
        lines.performClick()
        assertFalse(lines.isSelected)
        assertTrue(grid.isShowOnlyTarget)
        assertFalse(Settings.instance.isGridVisible())
    }

    @Test
    fun infoButtonTogglesPanelAndBackClosesIt() {
        val activity = CameraHost.startMain().get()
        val panel = activity.findViewById<View>(R.id.infoLay)
        activity.findViewById<View>(R.id.infoBtn).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, panel.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun turningTheDeviceTurnsControlsAndTheCapture() {
        grantStorage()
        val activity = CameraHost.startMain().get()
        CameraHost.tilt(0f, 9.8f)
        assertEquals(-90f, activity.findViewById<View>(R.id.captureBtn).rotation)
        val rows = activity.findViewById<RecyclerView>(R.id.timerRecycler)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-90f, rows.findViewHolderForAdapterPosition(0)!!.itemView.rotation)
        assertEquals(-90f, activity.findViewById<View>(R.id.thrLay).rotation)
        activity.findViewById<View>(R.id.captureBtn).performClick()
        push(activity, white)
        awaitSaves()
        val bitmap = BitmapFactory.decodeFile(captures().single().path)
        assertEquals(CameraHost.HEIGHT, bitmap.width)
        assertEquals(CameraHost.WIDTH, bitmap.height)
        CameraHost.tilt(9.8f, 0f)
        assertEquals(0f, activity.findViewById<View>(R.id.captureBtn).rotation)
    }

    @Test
    fun settingsSurvivePauseAndRestart() {
        val controller = CameraHost.startMain()
        controller.get().findViewById<SeekBar>(R.id.thrSeekBar).progress = 4
        controller.get().findViewById<View>(R.id.linesBtn).performClick()
        controller.pause().stop().destroy()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(4, prefs.getInt("thr_level", 0))
        // A new process starts with fresh settings and reads them back.
        Settings.instance.setThresholdLevel(0)
        Settings.instance.setGridVisible(true)
        app.onCreate()
        val activity = CameraHost.startMain().get()
        assertEquals("0.20", activity.findViewById<TextView>(R.id.thrValue).text.toString())
        assertFalse(activity.findViewById<View>(R.id.linesBtn).isSelected)
        assertTrue(activity.findViewById<CameraGridView>(R.id.cameraGrid).isShowOnlyTarget)
    }

    @Test
    fun controlsSendTheShowAdBroadcastWhileResumed() {
        grantStorage()
        val controller = CameraHost.startMain()
        val activity = controller.get()
        var received = 0
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received++
            }
        }, IntentFilter(LongExposureApplication.instance.showAdKey))
        for (id in intArrayOf(R.id.infoBtn, R.id.linesBtn, R.id.timerBtn, R.id.captureBtn)) {
            activity.findViewById<View>(id).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, received)
        assertTrue(LongExposureApplication.instance.isResumed)
        controller.pause()
        assertFalse(LongExposureApplication.instance.isResumed)
    }
}
