package com.zallerio.blackuhdpro.v3api.player.scroll

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.support.v7.widget.RecyclerView

/**
 * The rules the lists apply when a row gains focus: which devices get the custom scrolling, and
 * which focused positions make a list scroll or go back to its top.
 */
object ListScrollHelper {

    /** A television (leanback) device, where the lists keep the platform's focus scrolling. */
    fun isLeanback(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isSmallScreen(context: Context): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ==
            Configuration.SCREENLAYOUT_SIZE_SMALL

    /** Going back to the top from the list's ends is for D-pad navigation only. */
    fun isScrollWrapDisabled(context: Context): Boolean =
        context.resources.configuration.navigation != Configuration.NAVIGATION_DPAD

    /** The adapter position of the row at this layout position, or NO_POSITION. */
    fun toAdapterPosition(list: RecyclerView, layoutPosition: Int): Int =
        list.findViewHolderForLayoutPosition(layoutPosition)?.adapterPosition ?: RecyclerView.NO_POSITION

    fun isScrollable(position: Int): Boolean = position != RecyclerView.NO_POSITION && position >= 0

    /**
     * A focused position the adapter no longer holds (the list shrank under it) gives the last
     * position still there; any other position gives NO_POSITION.
     */
    fun findAvailableTargetPosition(list: RecyclerView, position: Int): Int {
        val count = list.adapter?.itemCount ?: 0
        return if (position >= count && count > 0) count - 1 else RecyclerView.NO_POSITION
    }

    fun validTargetPosition(position: Int): Boolean = isScrollable(position)

    /** The focused index lies past the list's last row. */
    fun isPastEnd(list: RecyclerView, index: Int): Boolean = index >= (list.adapter?.itemCount ?: 0)

    /** The first row got focus while the list is scrolled away from its top. */
    fun isFirstVisible(list: RecyclerView, position: Int): Boolean =
        position == 0 && (list.canScrollVertically(-1) || list.canScrollHorizontally(-1))
}
