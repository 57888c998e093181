/*
 * Shows category names in a RecyclerView, with a compact layout when limited is set.
 * focusedPosition marks the activated category. It changes only through focusPosition, which a
 * click calls before telling the listener. selectPosition sets a one-shot mark: when that row is
 * next bound, it requests focus. isFirst and isLast let callers check whether focus sits at either
 * end of the list.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder.FilterOption
import com.br.cstecp2p.R

/**
 * The list is kept by reference and exposed; after changing it, callers must notify the adapter
 * themselves.
 */
class ChannelCategoryAdapter(
        private val context: Context,
        val list: ArrayList<Category>,
        private val listener: CategoryClickListener,
        private val limited: Boolean = false,
        var selectedFilter: FilterOption? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Consumed by bind: reset to -1 once its row has requested focus.
     */
    private var selectedPosition = -1
    var focusedPosition = -1
        private set

    /**
     * Also true when nothing is focused (-1).
     */
    val isFirst: Boolean
        get() = focusedPosition <= 0

    /**
     * With 4 categories, true only when position 3 is focused.
     */
    val isLast: Boolean
        get() = focusedPosition == itemCount - 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryViewHolder(
                LayoutInflater.from(context)
                        .inflate(
                                if (limited) {
                                    R.layout.v3_layout_item_channel_category_limit
                                } else {
                                    R.layout.v3_layout_item_channel_category
                                },
                                parent,
                                false)
        )
    }

    fun getCategory(position: Int): Category {
        return list[position]
    }

    /**
     * The row is redrawn so that its bind sees the mark and takes focus.
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = list[position]

        (holder as CategoryViewHolder).bind(category)
    }

    inner class CategoryViewHolder(view: View) : FocusableViewHolder(view, selectedFilter) {
        private val nameView = view.findViewById<TextView>(ViewIds.contentName)

        fun bind(category: Category) {
            nameView.text = category.liveStreamCategoryName

            nameView.setOnClickListener {
                // A click on the category that is already focused does nothing, so the listener is
                // not told twice.
                adapterPosition.takeIf {
                    it != RecyclerView.NO_POSITION
                            && it != focusedPosition
                }?.let {
                    focusPosition(it)

                    listener.onCategorySelected(it, category)

                    // Keeps keyboard or remote focus on the row that was just picked.
                    nameView.requestFocus()
                }
            }



            adapterPosition.takeIf {
                it != RecyclerView.NO_POSITION
            }?.also {
                // Recycled views are reset here so that only the focused category is drawn
                // activated.
                nameView.isActivated = it == focusedPosition
            } ?: run {
                nameView.isActivated = false
            }

            if (selectedPosition == adapterPosition){
                selectedPosition = -1
                itemView.requestFocus()
            }
        }
    }

    /**
     * Redraws the old and new rows without telling the listener; callers can use it to move focus
     * in code.
     */
    fun focusPosition(position: Int) {
        val oldFocused = focusedPosition
        focusedPosition = position

        if (oldFocused != -1) {
            notifyItemChanged(oldFocused)
        }

        notifyItemChanged(focusedPosition)
    }
}
