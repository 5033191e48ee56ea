/*
 * Shows FileManager's shared list in a full-screen pager. Images appear as zoomable PhotoViews;
 * other files appear as a thumbnail with a play button that opens an external player. The title
 * shows "current/total", and tapping a page toggles the top and bottom bars. Deletion is
 * two-phase: the dialog scrolls the pager to a neighbour, and the page-change listener deletes
 * once scrolling goes idle. Because the adapter reports POSITION_NONE, every page is rebuilt after
 * the list shrinks. Back returns the current index to the caller.
 */
package com.belribex.slow_shutter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.nostra13.universalimageloader.core.ImageLoader
import io.getstream.photoview.OnPhotoTapListener
import io.getstream.photoview.PhotoView
import java.io.File
import java.util.Locale

class PhotoViewActivity : AppCompatActivity() {

    // Deletion is deferred until the pager has settled on the neighbouring page.
    private var justDeleted: Boolean = false
    /**
     * Index recorded when a delete is confirmed; the idle-scroll handler reads it once.
     */
    private var deletedPosition: Int = 0

    /**
     * Removes the MediaStore row whose _data equals the absolute path. Exceptions are printed and
     * swallowed, so the file itself is still deleted afterwards.
     */
    private fun deleteFromMediaStore(file: File) {
        try {
            this.contentResolver.delete(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "_data=?",
                arrayOf(file.absolutePath)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order is MediaStore row, then file, then list entry, then adapter refresh. The list entry is
     * removed even if file.delete() returns false.
     */
    private fun deletePhoto(position: Int) {
        val path = FileManager.instance.getPath(position)
        val file = File(path!!)
        deleteFromMediaStore(file)
        file.delete()
        FileManager.instance.removeAt(position)
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        pager.adapter!!.notifyDataSetChanged()
    }

    /**
     * E.g. position 2 with 5 files shows "3/5"; Locale.US keeps the digits ASCII.
     */
    private fun updateTitle(position: Int) {
        val title = findViewById<TextView>(ViewIds.txtTitle)
        title.text = String.format(
            Locale.US,
            "%d/%d",
            position + 1,
            FileManager.instance.size()
        )
    }

    private fun showDeleteDialog() {
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        val path = FileManager.instance.getPath(pager.currentItem)

        // Only a "jpg" or "png" suffix counts as a photo; every other file is labelled video, and
        // the match is case-sensitive.
        val isPhoto = path!!.endsWith("jpg") || path.endsWith("png")

        val media = if (isPhoto) "photo" else "video"

        with(AlertDialog.Builder(this)) {
            setTitle("Delete $media")
            setMessage("Are you sure you want to delete this $media?")
            setPositiveButton(android.R.string.yes) { _, _ ->
                val position = pager.currentItem
                // With one file left there is nothing to scroll to, so it is deleted at once and
                // the activity closes.
                if (FileManager.instance.size() == 1) {
                    deletePhoto(position)
                    finish()
                } else {
                    justDeleted = true
                    deletedPosition = position
                    // Scroll away from the doomed page first. E.g. with 5 files, deleting position
                    // 4 moves to 3, and deleting position 1 moves to 2.
                    val nextPos =
                        if (position == FileManager.instance.size() - 1) position - 1 else position + 1
                    pager.setCurrentItem(nextPos)
                }
            }
            setNegativeButton(android.R.string.no, null)
            show()
        }
    }

    private fun hideBars() {
        val layBar = findViewById<RelativeLayout>(ViewIds.layBar)
        val bottomBar = findViewById<RelativeLayout>(ViewIds.bottomBar)
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        layBar.visibility = View.GONE
        bottomBar.visibility = View.GONE
        pager.setBackgroundColor(Color.BLACK)
    }

    /**
     * The FileProvider authority string must match a provider declared for this app, or
     * getUriForFile throws.
     */
    private fun shareCurrent() {
        hideBars()
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        val path = FileManager.instance.getPath(pager.currentItem)
        val uri = FileProvider.getUriForFile(
            this@PhotoViewActivity,
            "com.belribex.slow_shutter.provider",
            File(path!!)
        )
        val title: String
        // title is a val assigned exactly once in each branch, so it is definitely set before use.
        val share = if (path.endsWith("jpg") || path.endsWith("png")) {
            title = "Share Image"
            Intent(Intent.ACTION_SEND)
                .apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
        } else {
            title = "Share Video"
            Intent(Intent.ACTION_SEND)
                .apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
        }

        startActivity(Intent.createChooser(share, title))
    }

    private fun showBars() {
        val layBar = findViewById<RelativeLayout>(ViewIds.layBar)
        val bottomBar = findViewById<RelativeLayout>(ViewIds.bottomBar)
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        layBar.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
        // Bars visible give a white background; hideBars switches it to black.
        pager.setBackgroundColor(Color.WHITE)
    }

    private fun toggleBars() {
        val layBar = findViewById<RelativeLayout>(ViewIds.layBar)

        if (layBar.visibility == View.VISIBLE) {
            hideBars()
        } else {
            showBars()
        }
    }

    /**
     * Puts the current index as "newPosition" with RESULT_OK, and sends the same showAdKey
     * broadcast as onCreate.
     */
    override fun onBackPressed() {
        val data = Intent()
        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        data.putExtra("newPosition", pager.currentItem)
        this.setResult(Activity.RESULT_OK, data)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(LongExposureApplication.instance.showAdKey))
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_photo_view)

        val back = findViewById<ImageView>(ViewIds.btnBack)
        back.setOnClickListener {
            onBackPressed()
        }

        val shareButton = findViewById<ImageView>(ViewIds.btnShare)
        shareButton.setOnClickListener { shareCurrent() }

        val delete = findViewById<ImageView>(ViewIds.btnDelete)
        delete.setOnClickListener { showDeleteDialog() }

        val pager = findViewById<ViewPagerFixed>(ViewIds.viewPager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Runs once the pager settles after a confirmed delete. E.g. deleting 2 of 5
                // scrolled to 3; after removal the old item 3 sits at index 2, so jumping to 2
                // without animation keeps it on screen. Deleting 4 of 5 scrolled to 3; ViewPager
                // clamps setCurrentItem(4) to the new last index, 3.
                if (state == ViewPager.SCROLL_STATE_IDLE && justDeleted) {
                    justDeleted = false
                    deletePhoto(deletedPosition)
                    pager.setCurrentItem(deletedPosition, false)
                    // Called directly because setCurrentItem fires onPageSelected only when the
                    // index changes, which it does not in the first example.
                    updateTitle(pager.currentItem)
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                updateTitle(position)
            }
        })
        pager.adapter = PhotoPagerAdapter()

        var pos = 0
        if (intent != null && intent.extras != null) {
            pos = intent.getIntExtra("pos", 0)
        }

        // Set here because putting currentItem at 0, its initial value, does not trigger
        // onPageSelected.
        updateTitle(pos)
        pager.currentItem = pos
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(LongExposureApplication.instance.showAdKey))
    }

    override fun onResume() {
        super.onResume()
        // Restores the bars hidden by shareCurrent when returning from the chooser.
        showBars()
    }

    inner class PhotoPagerAdapter : PagerAdapter() {
        /**
         * The count is read live from FileManager, so it must be refreshed via
         * notifyDataSetChanged after any removal.
         */
        override fun getCount() = FileManager.instance.size()

        /**
         * Makes ViewPager destroy and recreate every page on notifyDataSetChanged, so no page
         * keeps showing a removed file.
         */
        override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Prefixed form is for ImageLoader; the play button below keeps the plain path for
            // File.
            val path = FileManager.instance.getPathUri(position)

            if (!path!!.endsWith("jpg") && !path.endsWith("png")) {
                // Non-image page: full-size thumbnail with a centred play button on top.
                val frame = FrameLayout(container.context)
                val photoView = ImageView(container.context)
                val button = ImageView(container.context)
                button.setImageResource(R.drawable.ic_play)
                frame.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                ImageLoader.getInstance().displayImage(path, photoView)

                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                params.gravity = Gravity.CENTER
                button.layoutParams = params
                frame.addView(button)
                // The plain path travels with the view and is read back in the click listener.
                button.tag = FileManager.instance.getPath(position)
                button.setOnClickListener {
                    try {
                        val itemPath = it.tag as String
                        val videoFile = File(itemPath)
                        val videoUri =
                            FileProvider.getUriForFile(this@PhotoViewActivity, "com.belribex.slow_shutter.provider", videoFile)
                        val intent = Intent(Intent.ACTION_VIEW, videoUri)
                        intent.setDataAndType(videoUri, "video/*")
                        // Lets the receiving player read the content URI. Failures, such as no app
                        // handling the intent, are printed and ignored.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Taps on the frame outside the play button toggle the bars.
                frame.setOnClickListener {
                    toggleBars()
                }

                container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                return frame
            } else {
                // Image page: PhotoView handles zooming, and a single tap toggles the bars.
                val photoView = PhotoView(container.context)
                ImageLoader.getInstance().displayImage(path, photoView)
                photoView.setOnPhotoTapListener(object : OnPhotoTapListener {
                    override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                        toggleBars()
                    }

                })
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                return photoView
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity.
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(v: View, `object`: Any) = v === `object`
    }
}
