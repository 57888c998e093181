package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder

/**
 * Covers of a list that the caller owns; adding and removing change that list in place. The
 * defaults are a List screen row: at most 10 covers.
 */
abstract class ItemCoverAdapter<T>(
        context: Context,
        protected val items: ArrayList<T>,
        useHorizontal: Boolean,
        limitTo10: Boolean,
        catIndex: Int
) : CoverListAdapter(context, items.size, useHorizontal, limitTo10, catIndex) {

    protected var filterOption: FocusableViewHolder.FilterOption? = null

    /** Applies to the covers created from now on. */
    fun setFilterOptionListener(filterOption: FocusableViewHolder.FilterOption) {
        this.filterOption = filterOption
    }

    protected fun addItem(item: T) {
        items.add(item)
        setItemCount(items.size)
        notifyDataSetChanged()
    }

    /** Removes the first item that matches, if the list holds one. */
    protected fun removeFirst(matches: (T) -> Boolean) {
        val position = items.indexOfFirst(matches)
        if (position >= 0) removeItem(position)
    }

    fun removeItem(position: Int) {
        items.removeAt(position)
        setItemCount(items.size)
        notifyDataSetChanged()
    }
}
