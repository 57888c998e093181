/*
 * Shows series as square covers and forwards their focus, click and favourite events to a
 * ContentActionListener, adding the adapter's selectedCat as the category index. Each cover is a
 * SquareCoverViewHolder given only the series database. addSeries and removeSeries edit the
 * caller's list in place, so a Favourites row can follow long-press changes.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.view.ViewGroup
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase

/**
 * Series covers (SquareCoverViewHolder); favourites are toggled in db.
 */
class SeriesAdapter(
        context: Context,
        series: ArrayList<SeriesInfo>,
        private val listener: ContentActionListener,
        private val db: SeriesDatabase,
        useHorizontal: Boolean = false,
        limitTo10: Boolean = true,
        catIndex: Int = 0
) : ItemCoverAdapter<SeriesInfo>(context, series, useHorizontal, limitTo10, catIndex) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder =
            SquareCoverViewHolder(context, this, createCoverView(parent), db, filterOption)

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) =
            holder.bind(context, items[position], position, itemCount)

    /**
     * The base class handles the selection first, then the listener gets the focused series.
     */
    override fun onPositionSelected(position: Int) {
        super.onPositionSelected(position)
        listener.onContentFocus(position, selectedCat, items[position])
    }

    override fun onCoverClick(position: Int) = listener.onSeriesClick(position, selectedCat, items[position])

    /**
     * position is the one taken at the long press, and items[position] reads the list as it is
     * now.
     */
    override fun onFavouriteChanged(position: Int, favourite: Boolean) {
        val serie = items[position]
        if (favourite) listener.onSeriesAddedToFavourites(position, selectedCat, serie)
        else listener.onSeriesRemovedFromFavourites(position, selectedCat, serie)
    }

    /**
     * Appends at the end and redraws every cover.
     */
    fun addSeries(serie: SeriesInfo) = addItem(serie)

    /** Removes the series with the same uniqueId, if the list holds it. */
    fun removeSeries(serie: SeriesInfo) = removeFirst { it.uniqueId == serie.uniqueId }
}
