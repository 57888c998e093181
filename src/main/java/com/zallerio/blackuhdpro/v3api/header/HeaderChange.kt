package com.zallerio.blackuhdpro.v3api.header

import android.widget.ImageButton
import android.widget.TextView

/**
 * A list header: shows one of titles, and its left and right arrows step to the previous and next
 * one (wrapping around). Every change of selectedIndex is reported to the listener.
 */
class HeaderChange(private val title: TextView, left: ImageButton, right: ImageButton) {

    interface HeaderChangeListener {
        fun onHeaderTitleChange(position: Int)
    }

    private var listener: HeaderChangeListener? = null

    var titles: List<String>? = null

    /** The shown title's index, -1 for none; an index outside titles is ignored. */
    var selectedIndex = -1
        set(value) {
            val titles = titles ?: return
            if (value !in titles.indices) return
            field = value
            title.text = titles[value]
            listener?.onHeaderTitleChange(value)
        }

    init {
        left.setOnClickListener { step(-1) }
        right.setOnClickListener { step(1) }
    }

    fun setListener(listener: HeaderChangeListener) {
        this.listener = listener
    }

    private fun step(by: Int) {
        val count = titles?.size ?: 0
        if (count > 0) selectedIndex = (selectedIndex.coerceAtLeast(0) + by + count) % count
    }
}
