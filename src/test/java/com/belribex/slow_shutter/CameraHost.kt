package com.belribex.slow_shutter

import android.Manifest
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.opencv.android.JavaCameraView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part of running the app here: MainActivity started from its launcher intent with
 * the camera permission, its camera view given a surface, and NV21 frames pushed from the
 * camera stand-in, each only after the previous one went through onCameraFrame.
 */
object CameraHost {
    const val WIDTH = 320
    const val HEIGHT = 240

    fun startMain(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // The manifest locks MainActivity to landscape, so the device shows it that way.
        RuntimeEnvironment.setQualifiers("+land")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val view = cameraView(controller.get())
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(0, view.width, view.height)
        return controller
    }

    fun cameraView(activity: MainActivity): JavaCameraView = activity.findViewById(R.id.cameraView)

    /** A frame whose luma is given per pixel; chroma is neutral. */
    fun frame(luma: (x: Int, y: Int) -> Int): ByteArray {
        val data = ByteArray(WIDTH * HEIGHT * 3 / 2) { 128.toByte() }
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) data[y * WIDTH + x] = luma(x, y).toByte()
        return data
    }

    fun push(activity: MainActivity, frame: ByteArray) {
        val view = cameraView(activity)
        val camera = field(view, "mCamera") as Camera
        shadowOf(camera).invokePreviewCallback(frame)
        val worker = field(view, "mThread") as Thread
        val end = System.currentTimeMillis() + 10000
        while (field(view, "mCameraFrameReady") as Boolean || worker.state != Thread.State.WAITING) {
            check(System.currentTimeMillis() < end) { "frame not delivered" }
            Thread.sleep(2)
        }
    }

    /** Waits for the captures queued on the disk executor, then runs what they posted back. */
    fun awaitSaves() {
        val done = CountDownLatch(1)
        LongExposureApplication.instance.appExecutors.diskIO().execute { done.countDown() }
        check(done.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the image loader's work, or any other, makes [done] true. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Holds the device so that gravity pulls along (x, y) of the screen. */
    fun tilt(x: Float, y: Float) {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build()
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    fun captures(): List<File> = Captures.dir().listFiles()!!.toList()

    fun field(view: Any, name: String): Any? {
        var type: Class<*> = view.javaClass
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        return type.getDeclaredField(name).apply { isAccessible = true }.get(view)
    }
}
