/*
 * Binds a cover card for either a movie Channel or a SeriesInfo and turns its focus, click and
 * long press into CoverListener calls keyed by adapter position. A long press reads the current
 * favourite flag from the matching database and writes its inverse. Only when that update succeeds
 * does it show a toast and report the change. The database used follows the item's runtime type,
 * so holders for Channel items need vodDb and holders for SeriesInfo items need seriesDb.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.br.cstecp2p.R

/**
 * One cover of a movie (Channel, favourites in vodDb) or a series (SeriesInfo, favourites in
 * seriesDb). Focus, click and a favourite toggled by a long press go to the listener by position.
 */
open class CoverViewHolder(
        view: View,
        private val listener: CoverListener,
        private val vodDb: DbHandler?,
        private val seriesDb: SeriesDatabase?,
        filterOption: FocusableViewHolder.FilterOption?
) : FocusableViewHolder(view, filterOption) {

    interface CoverListener {
        fun onPositionSelected(position: Int)
        fun onCoverClick(position: Int)
        fun onFavouriteChanged(position: Int, favourite: Boolean)
    }

    private val card: View = view.findViewById(R.id.cardCover)
    private val image: ImageView = view.findViewById(R.id.imageCover)
    private val name: TextView = view.findViewById(R.id.textCoverName)

    init {
        attachFocus(card)
        // Focus is reported only while the holder is bound; adapterPosition is NO_POSITION during
        // layout changes.
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && adapterPosition != RecyclerView.NO_POSITION) listener.onPositionSelected(adapterPosition)
        }
    }

    fun coverImage(): ImageView = image

    /**
     * The key listener keeps the i and itemCount of the latest bind. With itemCount null the last
     * index becomes -1, so no cover consumes RIGHT.
     */
    open fun bind(context: Context, item: Any, i: Int, itemCount: Int?) {
        // Any item that is not a Channel is cast to SeriesInfo, and another type throws
        // ClassCastException.
        name.text = if (item is Channel) item.name else (item as SeriesInfo).name
        card.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) listener.onCoverClick(adapterPosition)
        }
        card.setOnLongClickListener {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) toggleFavourite(context, item, position)
            // Returning true consumes the long press, so no click follows it.
            true
        }
        // The last cover of a row keeps focus on RIGHT instead of jumping to another row.
        card.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN && i == (itemCount ?: 0) - 1
        }
    }

    private fun toggleFavourite(context: Context, item: Any, position: Int) {
        val favourite: Boolean
        // The flag is read from the database rather than from the item. The Channel's in-memory
        // flag is updated only after a successful write; SeriesInfo has no flag to update.
        val saved = if (item is Channel) {
            favourite = !vodDb!!.isFavourite(item.uniqueId)
            vodDb.setFavourite(item.uniqueId, favourite).also { if (it) item.setFavourite(if (favourite) 1 else 0) }
        } else {
            val uniqueId = (item as SeriesInfo).uniqueId
            favourite = !seriesDb!!.isFavourite(uniqueId)
            seriesDb.setFavourite(uniqueId, favourite)
        }
        // When the update matches no row, nothing is shown and the listener is not told.
        if (saved) {
            Toast.makeText(context, if (favourite) "Added to favourites" else "Deleted from favourites", Toast.LENGTH_SHORT).show()
            listener.onFavouriteChanged(position, favourite)
        }
    }
}
