/*
 * Shows channels as a grid of RecyclerView rows, loading each channel's icon with Glide and its
 * name into the row. updateChannels must run before any long press, because it sets the lateinit
 * categoryId that the long press reads. A click passes the channel to ChannelListener. A long
 * press toggles the channel's favourite flag through DbHandler. setFocusedPosition stores a
 * one-shot focus request, and the row bound at that position serves it by taking focus and
 * clearing the request.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Each holder reads focusHandler when it is constructed, so setFocusHandler only affects holders
 * created after the call.
 */
class ChannelGridAdapter(
    private val context: Context,
    private val listener: ChannelListener,
    private val favouriteStore: DbHandler,
    private var focusHandler: FocusableViewHolder.FilterOption? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list from updateChannels is kept by reference, so removing an unfavourited row in the
     * favourites category also removes it from the caller's list.
     */
    private var channels: ArrayList<Channel> = ArrayList()
    private var focusedPosition: Int? = null
    /**
     * Reading this before updateChannels throws UninitializedPropertyAccessException.
     */
    private lateinit var categoryId: String

    fun getFocusHandler(): FocusableViewHolder.FilterOption? {
        return focusHandler
    }

    fun setFocusHandler(focusHandler: FocusableViewHolder.FilterOption?) {
        this.focusHandler = focusHandler
    }

    fun getFocusedPosition(): Int? {
        return focusedPosition
    }

    /**
     * A null argument clears the stored position (the one-shot request has been served). With no
     * items, the position is dropped so no row can match it.
     */
    fun setFocusedPosition(focusedPosition: Int?) {
        if (focusedPosition == null) {
            this.focusedPosition = null
            return
        }
        if (itemCount > 0) {
            this.focusedPosition = focusedPosition
            // Rebinding the row lets bind see the stored position; for example,
            // setFocusedPosition(3) with 10 items rebinds row 3, which requests focus and resets
            // the position to null.
            notifyItemChanged(focusedPosition)
        } else {
            this.focusedPosition = null
        }
    }

    fun updateChannels(channels: ArrayList<Channel>, categoryId: String) {
        this.categoryId = categoryId
        this.channels = channels
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChannelGridViewHolder(LayoutInflater.from(context).inflate(R.layout.v3_layout_channel_grid, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ChannelGridAdapter.ChannelGridViewHolder).bind(channels[position])
    }

    inner class ChannelGridViewHolder(private val view: View) : FocusableViewHolder(view, focusHandler) {
        private val imageView: ImageView = view.findViewById(ViewIds.channelImage)
        private val nameView: TextView = view.findViewById(ViewIds.contentName)

        fun bind(channel: Channel) {
            // The app logo is both the placeholder and the error image, so a slow or failing icon
            // load shows the logo.
            Glide.with(context).load(channel.streamIcon).apply(RequestOptions().placeholder(R.drawable.app_logo).error(R.drawable.app_logo)).into(imageView)
            nameView.text = channel.name
            view.setOnClickListener {
                listener.onChannelClicked(channel)
                // After the listener runs, focus goes back to the clicked row.
                getRootView().requestFocus()
            }
            // Toggles the favourite flag; in the favourites category an unfavourited channel is removed
            view.setOnLongClickListener {
                // adapterPosition is NO_POSITION while the holder has no bound position. Returning false
                // leaves the long press unconsumed.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnLongClickListener false
                }
                // The array holds the store's success result, the toast text and the new favourite
                // flag, which is 0 after removal and 1 after adding.
                val returns = if (channel.isFavourite()) arrayOf(favouriteStore.removeFavourite(channel), "Deleted from favourites", 0) else arrayOf(favouriteStore.addFavourite(channel), "Added to favourites", 1)
                // If the store fails, the flag and list stay as they are and no toast is shown,
                // but the press is still consumed.
                if (returns[0] as Boolean) {
                    channels[position].setFavourite(returns[2] as Int)
                    if (categoryId == "fav" && (returns[2] as Int) == 0) {
                        channels.removeAt(position)
                        notifyItemRemoved(position)
                        return@setOnLongClickListener true
                    }
                    Toast.makeText(getRootView().context, returns[1] as String, Toast.LENGTH_SHORT).show()
                }
                true
            }
            // The check runs after the listeners are set, using the position the holder has at
            // bind time.
            val position = adapterPosition
            val focusedPosition = getFocusedPosition()
            if (focusedPosition != null && position == focusedPosition) {
                view.requestFocus()
                setFocusedPosition(null)
            }
        }

        fun getRootView(): View {
            return view
        }
    }
}
