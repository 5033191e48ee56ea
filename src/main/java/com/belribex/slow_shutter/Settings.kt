/*
 * Holds two settings in memory: grid visibility, defaulting to true, and a threshold level,
 * defaulting to 0. load and save copy them to and from the default SharedPreferences under fixed
 * keys. Setters change only memory until save, whose apply writes asynchronously. One lazily
 * created instance is shared by all callers.
 */
package com.belribex.slow_shutter

import android.content.Context
import android.preference.PreferenceManager

class Settings {
    private val gridVisibleKey = "is_grid_visible"
    private val thresholdKey = "thr_level"
    private var gridVisible = true
    private var thresholdLevel = 0

    fun isGridVisible() = gridVisible

    fun setGridVisible(value: Boolean) {
        gridVisible = value
    }

    fun getThresholdLevel() = thresholdLevel

    fun setThresholdLevel(value: Int) {
        thresholdLevel = value
    }

    fun load(ctx: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Missing keys fall back to the same defaults as the fields, true and 0.
        gridVisible = preferences.getBoolean(gridVisibleKey, true)
        thresholdLevel = preferences.getInt(thresholdKey, 0)
    }

    fun save(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(gridVisibleKey, gridVisible)
        editor.putInt(thresholdKey, thresholdLevel)
        editor.apply()
    }


    companion object {
        private var sharedInstance: Settings? = null

        /**
         * Created on first access; later calls return that same object.
         */
        val instance: Settings
            get() {
                if (sharedInstance == null) {
                    sharedInstance = Settings()
                }

                return sharedInstance as Settings
            }
    }
}
