package com.belribex.slow_shutter

import android.os.Environment
import android.util.Log
import java.io.File

class FileManager {
    private val paths = ArrayList<String>()
    var dirty = false

    fun add(file: File) {
        Log.d("FileManager", "uri = $file")
        paths.add(file.toString())
    }

    fun removeAt(index: Int) {
        dirty = true
        paths.removeAt(index)
    }

    fun size(): Int {
        return paths.size
    }

    fun getPath(position: Int): String? {
        return if (paths.isEmpty()) null else paths[position]
    }

    fun getLastPath(): String? {
        // Safe on an empty list because getPathUri checks isEmpty before indexing; e.g. with 3
        // entries this returns entry 2 with the prefix.
        return getPathUri(paths.size - 1)
    }

    fun getPathUri(position: Int): String? {
        // An empty list gives null; a non-empty list with an out-of-range position throws instead.
        return if (paths.isEmpty()) null else "file:///" + paths[position]
    }

    /**
     * The folder is created if absent. A null listFiles result leaves the list empty, and entries
     * keep whatever order listFiles returns.
     */
    fun reload() {
        paths.clear()
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                LongExposureApplication.instance.getString(R.string.folder_name))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val files = dir.listFiles()
        if (files != null) {
            for (f in files) {
                paths.add(f.absolutePath)
            }
        }
    }

    companion object {
        private var sharedInstance: FileManager? = null

        /**
         * Created on first access and reused after that, so every caller sees the same list.
         */
        val instance: FileManager
            get() {
                if (sharedInstance == null) {
                    sharedInstance = FileManager()
                }

                return sharedInstance as FileManager
            }
    }
}
