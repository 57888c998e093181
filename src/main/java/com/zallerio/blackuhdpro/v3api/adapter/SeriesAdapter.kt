package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.view.ViewGroup
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder

/**
 * Series covers (SquareCoverViewHolder). The defaults are a List screen row: at most 10 covers.
 * The list is the caller's and is changed in place by addSeries / removeSeries / removeItem.
 */
class SeriesAdapter(
        context: Context,
        private val series: ArrayList<SeriesInfo>,
        private val listener: ContentActionListener,
        private val db: SeriesDatabase,
        useHorizontal: Boolean = false,
        limitTo10: Boolean = true,
        catIndex: Int = 0
) : CoverListAdapter(context, series.size, useHorizontal, limitTo10, catIndex) {

    private var filterOption: FocusableViewHolder.FilterOption? = null

    /** Applies to the covers created from now on. */
    fun setFilterOptionListener(filterOption: FocusableViewHolder.FilterOption) {
        this.filterOption = filterOption
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder =
            SquareCoverViewHolder(context, this, createCoverView(parent), db, filterOption)

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) =
            holder.bind(context, series[position], position, itemCount)

    override fun onPositionSelected(i: Int) {
        super.onPositionSelected(i)
        listener.onContentFocus(i, selectedCat, series[i])
    }

    override fun onCoverClick(position: Int) = listener.onSeriesClick(position, selectedCat, series[position])

    override fun onFavouriteChanged(position: Int, favourite: Boolean) {
        val serie = series[position]
        if (favourite) listener.onSeriesAddedToFavourites(position, selectedCat, serie)
        else listener.onSeriesRemovedFromFavourites(position, selectedCat, serie)
    }

    fun addSeries(serie: SeriesInfo) {
        series.add(serie)
        setItemCount(series.size)
        notifyDataSetChanged()
    }

    /** Removes the series with the same uniqueId, if the list holds it. */
    fun removeSeries(serie: SeriesInfo) {
        val position = series.indexOfFirst { it.uniqueId == serie.uniqueId }
        if (position >= 0) removeItem(position)
    }

    fun removeItem(position: Int) {
        series.removeAt(position)
        setItemCount(series.size)
        notifyDataSetChanged()
    }
}
