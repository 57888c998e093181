package com.zallerio.blackuhdpro.v3api.player.scroll

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A row that reports to its FilterOption when focus comes to it. The row's focus view is the item
 * view unless attachFocus names another one. Focus that only passes from an old view of the same
 * row to its rebound one is not reported. The report is posted, so the filter may change the
 * adapter even when focus moved during a layout.
 */
open class FocusableViewHolder(itemView: View, private val filter: FilterOption?) : RecyclerView.ViewHolder(itemView) {

    interface FilterOption {
        fun onFocused(position: Int)
    }

    private var focusView: View = itemView

    init {
        // A global listener leaves the views' own OnFocusChangeListener free for the adapters.
        if (filter != null) {
            itemView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
                val position = adapterPosition
                if (newFocus === focusView && position != RecyclerView.NO_POSITION && rowOf(oldFocus) != position) {
                    itemView.post { filter.onFocused(position) }
                }
            }
        }
    }

    /** The adapter position of the row of this holder's list that holds the view, or NO_POSITION. */
    private fun rowOf(view: View?): Int {
        val list = itemView.parent as? RecyclerView ?: return RecyclerView.NO_POSITION
        var child = view ?: return RecyclerView.NO_POSITION
        while (child.parent !== list) child = child.parent as? View ?: return RecyclerView.NO_POSITION
        return list.getChildAdapterPosition(child)
    }

    fun attachFocus(view: View) {
        focusView = view
    }
}
