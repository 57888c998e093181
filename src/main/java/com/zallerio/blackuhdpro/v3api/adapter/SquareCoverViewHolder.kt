/*
 * Binds SeriesInfo items into a square cover holder. It loads the cover image with Glide, falling
 * back to the app logo on error, and then leaves the shared binding to CoverViewHolder. Selection
 * events go to the CoverListener passed in, and the database and filter are handed unchanged to
 * the base holder.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.view.View
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder.FilterOption
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class SquareCoverViewHolder(private val context: Context,
                            onSquareSeriesVodHolderListener: CoverViewHolder.CoverListener,
                            view: View,
                            db: SeriesDatabase?,
                            filterOption: FilterOption?)
    : CoverViewHolder(view,
        onSquareSeriesVodHolderListener,
        null,
        db,
        filterOption) {
    override fun bind(context: Context, item: Any, i: Int, itemCount: Int?) {
        // Throws ClassCastException for any item that is not a SeriesInfo; after this line item is
        // smart-cast.
        item as SeriesInfo
        Glide.with(context)
                .load(item.cover)
                .apply(RequestOptions()
                        .placeholder(R.drawable.app_logo)
                        .error(R.drawable.app_logo)
                )
                .into(coverImage())

        // The base binding runs after the image request starts, on the same item and position.
        super.bind(context, item, i, itemCount)
    }
}
