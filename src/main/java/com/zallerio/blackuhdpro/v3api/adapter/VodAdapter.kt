package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.view.ViewGroup
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Movie covers. The defaults are a List screen row: at most 10 covers. The list is the caller's
 * and is changed in place by addVod / removeVod / removeItem.
 */
class VodAdapter(
        context: Context,
        private val vods: ArrayList<Channel>,
        private val listener: ContentActionListener,
        private val db: DbHandler,
        useHorizontal: Boolean = false,
        limitTo10: Boolean = true,
        catIndex: Int = 0
) : CoverListAdapter(context, vods.size, useHorizontal, limitTo10, catIndex) {

    private var filterOption: FocusableViewHolder.FilterOption? = null

    /** Applies to the covers created from now on. */
    fun setFilterOptionListener(filterOption: FocusableViewHolder.FilterOption) {
        this.filterOption = filterOption
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder =
            CoverViewHolder(createCoverView(parent), this, db, null, filterOption)

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        val vod = vods[position]
        Glide.with(context)
                .load(vod.streamIcon)
                .apply(RequestOptions().placeholder(R.drawable.app_logo).error(R.drawable.app_logo))
                .into(holder.coverImage())
        holder.bind(context, vod, position, itemCount)
    }

    override fun onPositionSelected(i: Int) {
        super.onPositionSelected(i)
        listener.onContentFocus(i, selectedCat, vods[i])
    }

    override fun onCoverClick(position: Int) = listener.onVodClick(position, selectedCat, vods[position])

    override fun onFavouriteChanged(position: Int, favourite: Boolean) {
        val vod = vods[position]
        if (favourite) listener.onVodAddedToFavourites(position, selectedCat, vod)
        else listener.onVodRemovedFromFavourites(position, selectedCat, vod)
    }

    fun addVod(vod: Channel) {
        vods.add(vod)
        setItemCount(vods.size)
        notifyDataSetChanged()
    }

    /** Removes the movie with the same uniqueId, if the list holds it. */
    fun removeVod(vod: Channel) {
        val position = vods.indexOfFirst { it.uniqueId == vod.uniqueId }
        if (position >= 0) removeItem(position)
    }

    fun removeItem(position: Int) {
        vods.removeAt(position)
        setItemCount(vods.size)
        notifyDataSetChanged()
    }
}
