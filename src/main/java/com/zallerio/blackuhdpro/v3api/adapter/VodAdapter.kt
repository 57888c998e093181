/*
 * Shows movie Channels as covers and forwards focus, click and favourite changes to a
 * ContentActionListener, with selectedCat as the category index. Each bind loads streamIcon
 * through Glide into the holder's image, then binds the card. Holders get only the stream
 * database, where movie favourites are toggled.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.view.ViewGroup
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Movie covers; favourites are toggled in db.
 */
class VodAdapter(
        context: Context,
        vods: ArrayList<Channel>,
        private val listener: ContentActionListener,
        private val db: DbHandler,
        useHorizontal: Boolean = false,
        limitTo10: Boolean = true,
        catIndex: Int = 0
) : ItemCoverAdapter<Channel>(context, vods, useHorizontal, limitTo10, catIndex) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder =
            CoverViewHolder(createCoverView(parent), this, db, null, filterOption)

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        val vod = items[position]
        // The app logo shows while the icon loads and when loading fails; a null streamIcon also
        // ends on the logo.
        Glide.with(context)
                .load(vod.streamIcon)
                .apply(RequestOptions().placeholder(R.drawable.app_logo).error(R.drawable.app_logo))
                .into(holder.coverImage())
        holder.bind(context, vod, position, itemCount)
    }

    override fun onPositionSelected(position: Int) {
        super.onPositionSelected(position)
        listener.onContentFocus(position, selectedCat, items[position])
    }

    override fun onCoverClick(position: Int) = listener.onVodClick(position, selectedCat, items[position])

    /**
     * The listener learns of the change after the database write, with the movie at the position
     * held when the long press happened.
     */
    override fun onFavouriteChanged(position: Int, favourite: Boolean) {
        val vod = items[position]
        if (favourite) listener.onVodAddedToFavourites(position, selectedCat, vod)
        else listener.onVodRemovedFromFavourites(position, selectedCat, vod)
    }

    /**
     * Appends at the end and redraws every cover.
     */
    fun addVod(vod: Channel) = addItem(vod)

    /** Removes the movie with the same uniqueId, if the list holds it. */
    fun removeVod(vod: Channel) = removeFirst { it.uniqueId == vod.uniqueId }
}
