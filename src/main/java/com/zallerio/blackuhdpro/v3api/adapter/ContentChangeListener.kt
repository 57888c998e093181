package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo

/**
 * Told when a long press on a cover has changed its favourite flag in the database.
 * categoryIndex is the adapter's selectedCat. The added callbacks have empty bodies for screens
 * that have no Favourites row to grow.
 */
interface ContentChangeListener {
    fun onVodAddedToFavourites(position: Int, categoryIndex: Int, vod: Channel) {}
    fun onSeriesAddedToFavourites(position: Int, categoryIndex: Int, serie: SeriesInfo) {}
    fun onVodRemovedFromFavourites(position: Int, categoryIndex: Int, vod: Channel)
    fun onSeriesRemovedFromFavourites(position: Int, categoryIndex: Int, serie: SeriesInfo)
}
