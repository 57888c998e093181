/*
 * Serves as an abstract base for cover lists. Subclasses create the holders, and this class
 * supplies the item count, the cover view inflation and the selected position. The count comes
 * from arraySize, capped at 10 when limitTo10 is set. Holders report a selection through the
 * CoverListener callback, which stores it in selectedPosition.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.br.cstecp2p.R

abstract class CoverListAdapter(
        val context: Context,
        private var arraySize: Int,
        private val useHorizontal: Boolean,
        private val limitTo10: Boolean,
        val selectedCat: Int
) : RecyclerView.Adapter<CoverViewHolder>(), CoverViewHolder.CoverListener {

    var selectedPosition = -1
    val lastPosition: Int? = null

    /**
     * Only records the position; no rows are redrawn.
     */
    override fun onPositionSelected(position: Int) {
        selectedPosition = position
    }

    override fun getItemCount(): Int {
        // Example: with limitTo10 set, 25 items show as 10 and 7 items as 7.
        return if (limitTo10) {
            if (arraySize < 10) arraySize else 10
        } else {
            arraySize
        }
    }

    fun createCoverView(viewGroup: ViewGroup): View {
        return LayoutInflater.from(context)
                .inflate(
                        if (useHorizontal) R.layout.v3_layout_cover_limit else R.layout.v3_layout_cover,
                        viewGroup,
                        false)
    }

    /**
     * Does not notify the adapter; callers must refresh the list after changing the count.
     */
    fun setItemCount(count: Int) {
        arraySize = count
    }
}
