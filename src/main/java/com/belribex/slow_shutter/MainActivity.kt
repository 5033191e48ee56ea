/*
 * Blends every camera preview frame into a running weighted average with OpenCV, shows the blended
 * image, and saves it as a JPEG when asked. Each frame goes through onCameraFrame and then
 * applyThreshold, which updates the shared float accumulator buffer. The shutter button sets
 * capturePending, either at once or when a countdown ends. The next frame is then copied, rotated
 * to the current device rotation and passed to saveCapture on a disk executor. onResume must load
 * OpenCV before the camera view is enabled. The orientation listener keeps rotation up to date,
 * and rotation drives both the control animations and the capture rotation.
 */
package com.belribex.slow_shutter

import android.Manifest
import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.nostra13.universalimageloader.core.ImageLoader
import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.JavaCameraView
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class MainActivity : AppCompatActivity(), CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * Enables the camera view only after OpenCV reports SUCCESS, so no frame reaches onCameraFrame
     * before the native library is loaded; any other status goes to the base class handling.
     */
    private val openCvLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    Log.i(logTag, "OpenCV loaded successfully")
                    findViewById<JavaCameraView>(R.id.cameraView).run {
                        setCameraPermissionGranted()
                        enableView()
                    }
                }
                else -> super.onManagerConnected(status)
            }
        }
    }

    /**
     * Assigned in onCreate and used by onPause and onResume, which the activity lifecycle always
     * calls after onCreate.
     */
    private lateinit var orientationListener: OrientationEventListener
    private val timerAdapter = TimerAdapter()
    private val exposureLimitMillis = 60000L
    /**
     * Float accumulator shared across frames. applyThreshold creates it once, on the first frame,
     * with that frame's size and type, and nothing in this class sets it back to null.
     */
    private var buffer: Mat? = null
    private val logTag = "RUB"
    /**
     * Screen height in pixels, read once in onCreate; it sizes the slider and positions thrLay.
     */
    private var screenHeight = 0
    /**
     * frameHeight and frameWidth come from onCameraViewStarted and size the capture Mat.
     */
    private var frameHeight = 0
    private var frameWidth = 0
    /**
     * Holds 0, 90, 180 or 270 from the orientation listener; captures are rotated by it and the
     * controls by its negative.
     */
    private var rotation = 0
    /**
     * Set on the UI thread by the button or the countdown, then read and cleared on the camera
     * frame thread, so exactly the next processed frame is saved.
     */
    private var capturePending = false
    /**
     * Non-null only while a countdown runs; pressing capture again during it cancels the countdown
     * and captures at once.
     */
    private var timer: CountDownTimer? = null

    private class ResetRunnable(mainActivity: MainActivity) : Runnable {

        private val owner = mainActivity

        override fun run() {
            owner.resetOverlay()
        }
    }

    /**
     * Stores the preview size so the capture Mat matches the frames.
     */
    override fun onCameraViewStarted(width: Int, height: Int) {
        frameWidth = width
        frameHeight = height
    }

    override fun onCameraViewStopped() {
    }

    /**
     * Converts the frame in place to type and folds it into buffer as buffer = (1 - a) * buffer +
     * a * frame, where a = 1 / (progress + 1). At progress 0, a is 1 and the output is just the
     * current frame; at progress 9, a is 0.1 and each new frame adds 10%.
     */
    private fun applyThreshold(mat: Mat, type: Int): Mat {
        // The buffer starts at zeros, so the image fades in from black: with a at 0.1, the first
        // output frame has 10% of its brightness.
        if (buffer == null)
            buffer = Mat.zeros(mat.size(), type)

        mat.convertTo(mat, type)

        Imgproc.accumulateWeighted(mat, buffer, 1.0 / (thrSeekBar.progress + 1))
        // Saturates the float buffer back to 8-bit and writes it into mat, so the returned Mat is
        // the object that was passed in, now holding the blended image.
        Core.convertScaleAbs(buffer, mat)

        return mat
    }

    /**
     * Runs on the disk executor. It converts the Mat to an ARGB bitmap, writes a quality-100 JPEG
     * named by the current millis into the app folder under Pictures, registers it with
     * FileManager, and refreshes the thumbnail on the main thread. Only then is it added to the
     * MediaStore. CvException and FileNotFoundException only produce a toast on the UI thread.
     */
    private fun saveCapture(mat: Mat) {
        LongExposureApplication.getInstance().appExecutors.diskIO().execute {
            try {
                val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)

                Utils.matToBitmap(mat, bitmap)

                val imgFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    getString(R.string.folder_name) + "/" + System.currentTimeMillis() + ".jpg"
                )

                // Creates the folder on first save. Its result is ignored, so a failure shows up
                // as FileNotFoundException when the stream opens.
                imgFile.parentFile.mkdirs()

                // Write the image in a file (in jpeg format)
                FileOutputStream(imgFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
                // Added before the main-thread refresh is posted; refreshGallery then reads
                // FileManager's last path for the thumbnail.
                FileManager.instance.add(imgFile)

                LongExposureApplication.getInstance().appExecutors.mainThread().execute {
                    refreshGallery(true)
                }

                val values = ContentValues()

                values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name))
                values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name))
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                // Bucket id is the hash of the lowercased folder path.
                values.put(
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    imgFile.parentFile.toString().toLowerCase(Locale.US).hashCode()
                )
                // Lowercased with the same locale as the bucket id above.
                values.put(
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imgFile.parentFile.name.toLowerCase(
                        Locale.US
                    )
                )
                // The raw "_data" column carries the absolute file path.
                values.put("_data", imgFile.absolutePath)

                addToMediaStore(imgFile, values)

            } catch (e: CvException) {
                Log.d("Exception", e.message)
                runOnUiThread { Toast.makeText(this, "The image could not be saved", Toast.LENGTH_SHORT).show() }
            } catch (e: FileNotFoundException) {
                Log.d("Exception", e.message)
                runOnUiThread { Toast.makeText(this, "The image could not be saved", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Tries a direct insert first. Only when the insert throws does it ask the media scanner to
     * scan the file, with MediaScanListener as the callback. Scan errors are printed and never
     * reach saveCapture.
     */
    private fun addToMediaStore(file: File, values: ContentValues) {
        // Insert it into the gallery
        var isAdded = true
        try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            isAdded = false
            //ignore
        }
        if (!isAdded) {
            try {
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf<String>(file.absolutePath),
                    null,
                    MediaScanListener
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Shows the most recent saved file in the round thumbnail when one exists. Passing true also
     * flashes viewAnim to full opacity over 200 ms; onResume passes false and saveCapture passes
     * true.
     */
    private fun refreshGallery(isNewPicture: Boolean) {
        val lastImage = FileManager.instance.getLastPath()
        if (lastImage != null) {
            ImageLoader.getInstance().displayImage(lastImage, findViewById<CircleImageView>(R.id.imgGallery))
        }
        if (isNewPicture) {
            findViewById<View>(R.id.viewAnim).animate().alpha(1.0f)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    // Snaps the overlay back to transparent so the next flash starts from zero;
                    // otherwise it would stay opaque over the preview.
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<View>(R.id.viewAnim).alpha = 0F
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                }).start()
        }
    }

    /**
     * Called on the camera thread for each frame. It blends the frame, saves a copy if a capture
     * is pending, and returns the blended frame for display.
     */
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame): Mat {
        var mat = inputFrame.rgba()

        mat = applyThreshold(mat, CvType.CV_32FC4)

        if (capturePending) {
            Log.e(logTag, "Taking picture")
            capturePending = false
            // cvtColor reallocates this Mat to the converted frame's type, so only its data after
            // the conversion matters.
            val captureMat = Mat(frameHeight, frameWidth, CvType.CV_8UC1, Scalar(4.0))
            // The copy keeps rotation from touching the displayed frame and keeps the saved image
            // independent of later frames.
            Imgproc.cvtColor(mat, captureMat, Imgproc.COLOR_RGB2RGBA)
            saveCapture(rotateMat(captureMat, rotation))
        }

        return mat
    }

    /**
     * Returns the input unchanged for 0 or any unlisted value. The orientation listener only ever
     * sets 0, 90, 180 or 270, so the negative cases are not reached from it.
     */
    private fun rotateMat(mat: Mat, rotation: Int): Mat {
        var newMat = Mat()
        var source = mat
        var flip = -1
        // Transpose plus flip code 1 rotates 90 degrees clockwise, transpose plus flip code 0
        // rotates 90 degrees counterclockwise, and flip code -1 alone rotates 180. For example, a
        // 2x3 Mat at 90 becomes 3x2.
        when (rotation) {
            90 -> {
                source = mat.t()
                flip = 1
            }
            180 -> flip = -1
            270 -> {
                source = mat.t()
                flip = 0
            }
            -270 -> {
                source = mat.t()
                flip = 1
            }
            -180 -> flip = -1
            -90 -> {
                source = mat.t()
                flip = 0
            }
            else -> return mat
        }
        Core.flip(source, newMat, flip)
        return newMat
    }

    /**
     * Sets fullscreen before inflating the layout, sizes the slider and wires the buttons. It also
     * builds the orientation listener, which onResume enables, and registers the broadcast
     * receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)

        val metrics = DisplayMetrics()
        val display = windowManager.defaultDisplay
        display.getMetrics(metrics)

        screenHeight = metrics.heightPixels

        // For example, a screen height of 1920 px gives a slider width of 1280.
        thrSeekBar.layoutParams.width = screenHeight * 2 / 3

        val camera = findViewById<JavaCameraView>(R.id.cameraView)

        // The listener must be set before the loader callback calls enableView, or frames would
        // not reach onCameraFrame.
        camera.setCvCameraViewListener(this)

        // This button and the next ones each send the showAdKey broadcast, which comes back to
        // shutterReceiver.
        infoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.isSelected = !v.isSelected
                infoLay.visibility = if (v.isSelected) View.VISIBLE else View.GONE
                LocalBroadcastManager.getInstance(this@MainActivity)
                    .sendBroadcast(Intent(LongExposureApplication.getInstance().showAdKey))
            }
        })
        linesBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The grid's toggle result, negated, becomes the selection state and is persisted.
                v.isSelected = !cameraGrid.toggleShowOnlyTarget()
                Settings.instance.setGridVisible(v.isSelected)
                LocalBroadcastManager.getInstance(this@MainActivity)
                    .sendBroadcast(Intent(LongExposureApplication.getInstance().showAdKey))
            }
        })
        timerBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.isSelected = !v.isSelected
                // Showing or hiding the list moves the threshold layout, because its X offset at
                // 90 degrees depends on timerRecycler's visibility.
                timerRecycler.visibility = if (v.isSelected) View.VISIBLE else View.INVISIBLE
                animateThresholdRotation()
                LocalBroadcastManager.getInstance(this@MainActivity)
                    .sendBroadcast(Intent(LongExposureApplication.getInstance().showAdKey))
            }
        })
        refreshBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Progress 0 gives a weight of 1, so the next frame replaces the accumulated
                // trail.
                thrSeekBar.progress = 0
            }
        })

        captureBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without permission it requests it and returns, so the user must press again
                // after granting.
                if (!checkStoragePermission())
                    return

                // A countdown starts only when a duration is selected and none is running. It
                // ticks every second and shows whole seconds left, truncated by integer division.
                if (timerAdapter.getSelectedDuration() > 0 && timer == null) {
                    timer = object : CountDownTimer(1000L * timerAdapter.getSelectedDuration(), 1000) {
                        override fun onFinish() {
                            timerTxt.text = ""
                            capturePending = true
                            timer = null
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            timerTxt.text = (millisUntilFinished / 1000).toString()
                        }

                    }.start()
                } else {
                    // Covers a zero duration and a press during a running countdown; both capture
                    // at once, and the second also cancels the countdown.
                    timer?.let {
                        it.cancel()
                        timer = null
                        timerTxt.text = ""
                    }

                    capturePending = true
                }
                LocalBroadcastManager.getInstance(this@MainActivity)
                    .sendBroadcast(Intent(LongExposureApplication.getInstance().showAdKey))
            }
        })

        imgGallery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@MainActivity, GalleryActivity::class.java))
            }
        })

        // Reversed layout places items from the bottom up.
        timerRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        timerRecycler.adapter = timerAdapter

        thrSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Settings.instance.setThresholdLevel(progress)
                // Shows the blend weight: progress 3 gives "0.25".
                thrValue.text =
                    "%.2f".format(1.0 / (thrSeekBar.progress + 1))
            }
        })

        // Sorts raw degrees into four rotation buckets, and only a change of bucket triggers the
        // control animation.
        orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                var newRotation = 0
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
                // 315–44 maps to 90, 45–134 to 180, 135–224 to 270, and 225–314 to 0.
                if (orientation >= 315 || orientation < 45) {
                    newRotation = 90
                } else if (orientation in 45..134) {
                    newRotation = 180
                } else if (orientation in 135..224) {
                    newRotation = 270
                } else if (orientation in 225..314) {
                    newRotation = 0
                }
                if (newRotation != rotation) {
                    rotation = newRotation
                    animateControlsRotation()
                }
            }
        }

        resetUi()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(shutterReceiver, IntentFilter(LongExposureApplication.getInstance().showAdKey))

        object : CountDownTimer(10000, 10000) {
            override fun onFinish() {
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    /**
     * Receives showAdKey broadcasts, including those that this activity's own buttons send.
     */
    private val shutterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshShutterState()
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<JavaCameraView>(R.id.cameraView).disableView()

        // Any exception from unregistering is swallowed.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(shutterReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Stops frames and orientation updates while paused, and saves Settings so that onResume can
     * restore the grid and slider.
     */
    override fun onPause() {
        super.onPause()
        findViewById<JavaCameraView>(R.id.cameraView).disableView()
        orientationListener.disable()
        Settings.instance.save(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var allPermissionsGranted = true

        // Check if all permissions are granted
        grantResults.forEach { if (it != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false }

        when (requestCode) {
            // 100 is the request code used in checkStoragePermission.
            100 -> {
                if (!allPermissionsGranted)
                    Toast.makeText(
                        this,
                        "Permission needed to capture an image",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

    /**
     * Returns true only when permission is already granted; otherwise it starts an asynchronous
     * request and returns false.
     */
    private fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                100
            )
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // initDebug loads the bundled library synchronously, and the callback is then invoked
        // directly; otherwise loading goes through OpenCV Manager asynchronously.
        if (!OpenCVLoader.initDebug()) {
            Log.d(logTag, "Internal OpenCV library not found. Using OpenCV Manager for initialization")
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, openCvLoaderCallback)
        } else {
            Log.d(logTag, "OpenCV library found inside package. Using it!")
            openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
        refreshGallery(false)
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
        linesBtn.isSelected = Settings.instance.isGridVisible()
        cameraGrid.apply {
            isShowOnlyTarget = !Settings.instance.isGridVisible()
        }
        // If the restored value differs, the seek bar listener fires and writes the same level
        // back.
        thrSeekBar.progress = Settings.instance.getThresholdLevel()
        thrValue.text =
            "%.2f".format(1.0 / (thrSeekBar.progress + 1))
    }

    override fun onBackPressed() {
        // Back first closes the info panel through its own click handler.
        if (infoBtn.isSelected) {
            infoBtn.performClick()
            return
        }
        super.onBackPressed()
    }

    private fun refreshShutterState() {
        // Acts only while the application reports itself resumed.
        if (LongExposureApplication.getInstance().isResumed)
            resetOverlay()
    }

    private fun resetUi() {
        resetOverlay()
    }

    private fun resetOverlay() {
    }

    /**
     * Counter-rotates every control, and the timer list items, by the negative device rotation
     * over 300 ms, then repositions the threshold layout.
     */
    private fun animateControlsRotation() {
        val minusRotation = -rotation
        timerAdapter.setRotation(minusRotation)
        infoLay.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        infoBtn.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        timerBtn.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        linesBtn.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        refreshBtn.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        captureBtn.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        timerTxt.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()
        imgGallery.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .start()

        animateThresholdRotation()
    }

    /**
     * Rotates thrLay and translates it for the current rotation. At 0 and 270 the translation
     * stays zero.
     */
    private fun animateThresholdRotation() {
        val minusRotation = -rotation
        var newTranslationX = 0F
        var newTranslationY = 0F
        when (rotation) {
            0 -> {
                newTranslationX = 0F
                newTranslationY = 0F
            }
            90 -> {
                val newTranslation = if (timerRecycler.visibility == View.VISIBLE)
                    timerRecycler.left - thrLay.right + thrLay.width / 2 - thrLay.height * 2
                else
                    timerRecycler.right - thrLay.right + thrLay.width / 2 - thrLay.height * 2
                newTranslationX = newTranslation.toFloat()
                // Integer division happens before the float subtraction: with a height of 1920 and
                // a top of 1601, the result is 159 - 960 = -801.
                newTranslationY = (screenHeight - thrLay.top) / 2 - screenHeight.toFloat() / 2
            }
            180 -> {
                // For example, a height of 1920 with a top of 1600 and a bottom of 1700 gives
                // -1380.
                newTranslationY = (screenHeight - thrLay.bottom - thrLay.top).toFloat()
            }
            270 -> {
            }
        }
        thrLay.animate()
            .rotation(minusRotation.toFloat())
            .setDuration(300)
            .translationX(newTranslationX)
            .translationY(newTranslationY)
            .setInterpolator(LinearInterpolator())
            .start()
    }
}
