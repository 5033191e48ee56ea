// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated
// for layout activity_gallery: each finds its view by R.id.
package kotlinx.android.synthetic.main.activity_gallery

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belribex.slow_shutter.R

/**
 * This looks the view up on every access, unlike the plugin, which cached it.
 */
val Activity.btnClose: TextView get() = findViewById(R.id.btnClose)
val Activity.recView: RecyclerView get() = findViewById(R.id.recView)
