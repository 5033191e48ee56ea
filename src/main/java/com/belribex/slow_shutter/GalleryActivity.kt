/*
 * Shows the app's saved media as a grid of square thumbnails, with items read from
 * FileManager.instance, and opens PhotoViewActivity when a thumbnail is tapped. onCreate picks 3
 * or 5 columns from the display rotation. The adapter sizes its cells from displayWidth and
 * spanCount, so both must be set before the adapter creates any holders. lastPos keeps the scroll
 * position across recreation and onResume. reenterPosition is set when returning from the viewer
 * and is used once to map the "photo" transition back onto the matching thumbnail. One
 * MediaMetadataRetriever is shared by every binding to read video durations.
 */
package com.belribex.slow_shutter

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.activity_gallery.*
import java.util.Locale

class GalleryActivity : AppCompatActivity() {

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: GalleryAdapter
    private val lastPosKey = "lastPos"
    /**
     * -1 means no known position, which makes onResume choose one near the end of the list.
     */
    private var lastPos            = -1
    private var displayWidth       = 0
    private var reenterPosition    = -1
    private var spanCount          = 3
    /**
     * Reused for every video row and released in onDestroy.
     */
    private val retriever          = MediaMetadataRetriever()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_gallery)
        // Must run before the adapter builds holders, because ThumbnailHolder divides displayWidth
        // by spanCount.
        updateDisplayWidth()

        btnClose.setOnClickListener {
            finish()
        }

        if (savedInstanceState != null)
            // Falls back to -1 when the bundle has no saved position.
            lastPos = savedInstanceState.getInt(lastPosKey, -1)

        // Portrait default, which is kept unless the rotation below is 90 or 270 degrees.
        spanCount = 3
        val display = (getSystemService (Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // More columns in landscape
        when (display.rotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                spanCount = 5
            }
        }
        layoutManager = GridLayoutManager(this, spanCount)
        adapter = GalleryAdapter()

        recView.setHasFixedSize(true)
        recView.layoutManager = layoutManager
        recView.adapter       = adapter
        recView.addItemDecoration(GridSpacingItemDecoration(spanCount, 10, false))

        // Restores a saved position; on a fresh start onResume chooses the position instead.
        layoutManager.scrollToPosition(lastPos)
        setExitSharedElementCallback(object : SharedElementCallback() {
            // Point the "photo" transition at the thumbnail of the position returned by the viewer
            override fun onMapSharedElements(names: MutableList<String>?,
                           sharedElements: MutableMap<String, View>) {
                // Only positive right after onActivityReenter; it is reset to -1 so that later
                // exits keep the default element mapping.
                if (reenterPosition > -1) {
                    layoutManager.findViewByPosition(reenterPosition)?.let { sharedElements["photo"] = it }
                    reenterPosition = -1
                }
            }
        })
    }

    private fun updateDisplayWidth() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayWidth = displayMetrics.widthPixels
    }

    override fun onResume() {
        super.onResume()
        if (FileManager.instance.dirty) {
            // The flag is cleared before the refresh so that one change reloads the grid only
            // once.
            FileManager.instance.dirty = false
            adapter.notifyDataSetChanged()
        }
        if (lastPos == -1) {
            // Aims at the last few items; with 20 items this scrolls to position 17.
            lastPos = FileManager.instance.size() - 3
            layoutManager.scrollToPosition(lastPos)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        retriever.release()
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // The viewer reports the position it ended on, and lastPos is the fallback. Scrolling
        // there lets findViewByPosition find the view when the callback maps the elements.
        reenterPosition = data.getIntExtra("newPosition", lastPos)
        layoutManager.scrollToPosition(reenterPosition)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(LongExposureApplication.instance.showAdKey))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Records the first visible item so that onCreate can scroll back to it.
        lastPos = layoutManager.findFirstVisibleItemPosition()
        outState.putInt(lastPosKey, lastPos)
    }

    inner class GalleryAdapter
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // Read live from FileManager, so notifyDataSetChanged picks up added or removed files.
            return FileManager.instance.size()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflatedView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_gallery, parent, false)
            return ThumbnailHolder(inflatedView)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ThumbnailHolder
            val pathUri = FileManager.instance.getPathUri(position)
            ImageLoader.getInstance().displayImage(pathUri, holder.image)

            // Anything that is not a jpg/png is treated as a video and shows its duration
            if (!pathUri!!.endsWith("jpg") && !pathUri.endsWith("png")) {
                holder.videoIcon.visibility = View.VISIBLE
                holder.length.visibility = View.VISIBLE
                try {
                    val uri = Uri.parse(pathUri)
                    retriever.setDataSource(applicationContext, uri)
                    val durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // Placeholder that stays if parsing the duration below throws.
                    holder.length.text = "00:00"
                    // Example: 3,725,000 ms is 3725 s, which gives seconds 5, minutes 2 and hours
                    // 1, shown as "01:02:05"; 65,000 ms gives "01:05".
                    val seconds = (durationMillis.toLong() / 1000) % 60
                    val minutes = (durationMillis.toLong() / 1000) % 3600 / 60
                    val hours = (durationMillis.toLong() / 1000) / 3600
                    val minStr = if(minutes < 10) "0%d".format(Locale.US, minutes) else minutes.toString()
                    val secStr = if(seconds < 10) "0%d".format(Locale.US, seconds) else seconds.toString()
                    val time = if(hours == 0L) "$minStr:$secStr" else "0$hours:$minStr:$secStr"
                    holder.length.text = time
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Holders are recycled from video rows, so the icon and length must be hidden
                // again here.
                holder.videoIcon.visibility = View.GONE
                holder.length.visibility = View.GONE
            }
            // The click handler reads the position from the tag rather than capturing the bound
            // value.
            holder.image.tag = position
            holder.image.setOnClickListener {
                val intent = Intent(this@GalleryActivity,
                    PhotoViewActivity::class.java)
                val tag = it.tag as Int
                intent.putExtra("pos", tag)
                // From API 23, the viewer starts with a shared-element transition named "photo",
                // which matches the key used in onMapSharedElements. Older versions start it
                // without a transition or a result.
                if (Build.VERSION.SDK_INT >= 23) {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@GalleryActivity, it, "photo"
                    ).let { bundle -> startActivityForResult(intent, 100, bundle.toBundle()) }
                } else
                    startActivity(intent)
            }
        }

        private inner class ThumbnailHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.img)
            val videoIcon: ImageView = itemView.findViewById(R.id.iconVideo)
            val length: TextView = itemView.findViewById(R.id.txtLength)

            init {
                // Square cells filling the screen width
                image.layoutParams.width = displayWidth / spanCount
                image.layoutParams.height = image.layoutParams.width
            }
        }
    }
}
