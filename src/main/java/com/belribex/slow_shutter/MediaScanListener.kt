/*
 * Receives media scan completion callbacks and does nothing with the path or URI.
 */
package com.belribex.slow_shutter

import android.media.MediaScannerConnection
import android.net.Uri

object MediaScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
    }

}
