package com.zallerio.blackuhdpro.v3api.player

import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager

object GridColumnCalculator {

    /** How many cells of at least minWidth pixels fit across the screen; at least one. */
    fun calculateColumns(resources: Resources, windowManager: WindowManager, minWidth: Float): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = if (metrics.widthPixels > 0) metrics.widthPixels else resources.displayMetrics.widthPixels
        return if (minWidth <= 0f) 1 else maxOf(1, (width / minWidth).toInt())
    }
}
