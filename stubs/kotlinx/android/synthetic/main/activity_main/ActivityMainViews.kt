// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated
// for layout activity_main: each finds its view by R.id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belribex.slow_shutter.CameraGridView
import com.belribex.slow_shutter.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Each access calls findViewById again, while the plugin's accessors kept found views in a
 * per-activity cache.
 */
val Activity.cameraGrid: CameraGridView get() = findViewById(R.id.cameraGrid)
val Activity.thrLay: LinearLayout get() = findViewById(R.id.thrLay)
val Activity.thrSeekBar: SeekBar get() = findViewById(R.id.thrSeekBar)
val Activity.thrValue: TextView get() = findViewById(R.id.thrValue)
val Activity.infoBtn: TextView get() = findViewById(R.id.infoBtn)
val Activity.infoLay: View get() = findViewById(R.id.infoLay)
val Activity.linesBtn: TextView get() = findViewById(R.id.linesBtn)
val Activity.timerBtn: TextView get() = findViewById(R.id.timerBtn)
val Activity.refreshBtn: TextView get() = findViewById(R.id.refreshBtn)
val Activity.captureBtn: TextView get() = findViewById(R.id.captureBtn)
val Activity.timerRecycler: RecyclerView get() = findViewById(R.id.timerRecycler)
val Activity.timerTxt: TextView get() = findViewById(R.id.timerTxt)
val Activity.imgGallery: CircleImageView get() = findViewById(R.id.imgGallery)
