package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo

/**
 * What VodAdapter and SeriesAdapter report about their covers: clicks and focus here, favourite
 * changes through ContentChangeListener. categoryIndex is the adapter's selectedCat.
 */
interface ContentActionListener : ContentChangeListener {
    fun onVodClick(position: Int, categoryIndex: Int, vod: Channel)
    fun onSeriesClick(position: Int, categoryIndex: Int, serie: SeriesInfo)
    fun onContentFocus(position: Int, categoryIndex: Int, vod: Channel) {}
    fun onContentFocus(position: Int, categoryIndex: Int, serie: SeriesInfo) {}
}
