package com.zallerio.blackuhdpro.v3api.player.scroll

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A row that reports to its FilterOption when it gains focus. The row's focus view is the item
 * view unless attachFocus names another one. The report is posted, so the filter may change the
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
            itemView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
                if (newFocus === focusView && adapterPosition != RecyclerView.NO_POSITION) {
                    val position = adapterPosition
                    itemView.post { filter.onFocused(position) }
                }
            }
        }
    }

    fun attachFocus(view: View) {
        focusView = view
    }
}
