/*
 * Shows a list of channels in a RecyclerView, each row holding an icon loaded through Glide and
 * the channel name. Two positions drive the rows' look. focusedPosition marks the activated row,
 * and its setter redraws the old and new rows. selectedPosition is a one-shot mark that makes a
 * row request focus the next time it is bound. A click on a row either moves focus and reports a
 * selection, or reports a click if that row is already focused. A long click toggles the channel's
 * favourite state in the database and updates the list, so setChannels must run before any row is
 * used.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder.FilterOption
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * selectedFilter is read when each view holder is constructed, so changing it later affects only
 * holders created afterwards.
 */
class ChannelAdapter(
        private val context: Context,
        private val listener: ChannelListener,
        private val db: DbHandler,
        var selectedFilter: FilterOption? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ChannelFocusListener {
        fun onChannelFocused(channel: Channel)
    }

    /**
     * Told whenever a row gains focus; while null, focus changes go unreported.
     */
    var focusListener: ChannelFocusListener? = null
    /**
     * One-shot: bind clears it back to -1 when the row at this position is bound, and that row
     * requests focus.
     */
    var selectedPosition = -1
    /**
     * -1 means no row is focused; otherwise this row is drawn activated.
     */
    var focusedPosition = -1
        set(value) {
            val oldFocused = field
            field = value

            if (oldFocused != -1) {
                notifyItemChanged(oldFocused)
            }
            notifyItemChanged(value)
        }

    /**
     * setChannels may adopt the caller's list reference as it is, so removals done here act on
     * that same list object.
     */
    private var channels = ArrayList<Channel>()
    /**
     * Set by setChannels; a long click reads it, and reading it before the first setChannels
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var catId: String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChannelViewHolder(
                LayoutInflater.from(context)
                        .inflate(
                                R.layout.v3_layout_channel_name,
                                parent,
                                false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val channel = channels[position]

        (holder as ChannelViewHolder).bind(channel)
    }

    fun setChannels(channels: ArrayList<Channel>?, catId: String) {
        this.catId = catId
        if (channels == null) {
            // A null list empties the current one instead of keeping stale channels.
            this.channels.clear()
        } else {
            this.channels = channels
        }

        // Old positions may now point at different channels, so focus is dropped before the full
        // redraw.
        focusedPosition = -1
        notifyDataSetChanged()
    }

    fun getChannel(position: Int): Channel {
        // An index outside the list falls back to the first channel; with 5 channels, both -1 and
        // 7 return channels[0].
        return if (position >= 0 && position < channels.size) channels[position] else channels[0]
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    /**
     * Rows reuse FocusableViewHolder's focus handling, with the filter captured at creation.
     */
    inner class ChannelViewHolder(view: View) : FocusableViewHolder(view, selectedFilter) {
        private val icon: ImageView = view.findViewById(ViewIds.icon)
        private val nameView: TextView = view.findViewById(ViewIds.contentName)
        private val background: RelativeLayout = view.findViewById(ViewIds.channelBg)

        /**
         * Holders are recycled, so every listener is set again here so that its closure captures
         * the channel now shown.
         */
        fun bind(channel: Channel) {
            // The app logo shows while the icon loads and stays if the load fails.
            Glide.with(context)
                    .load(channel.streamIcon)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.app_logo)
                            .error(R.drawable.app_logo)
                    )
                    .into(icon)

            nameView.text = channel.name

            background.setOnClickListener {
                adapterPosition.takeIf {
                    it != RecyclerView.NO_POSITION
                }?.let {
                    // A click on the already focused channel is reported separately
                    if (it == focusedPosition) {
                        listener.onChannelClicked(channel)
                    } else {
                        // The setter redraws the old and new rows, so the activated mark moves.
                        focusedPosition = it

                        listener.onChannelSelected(channel)

                        // Requesting focus also fires the focus listener set at the end of bind.
                        background.requestFocus()
                    }
                }
            }

            background.setOnLongClickListener {
                var pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnLongClickListener false
                // Holds the database result, the toast text and the new favourite flag (0 or 1),
                // in that order.
                val res: Array<Any?>


                if (channel.isFavourite()) {
                    res = arrayOf(db.removeFavourite(channel), "Deleted from favourites", 0)
                } else {
                    res = arrayOf(db.addFavourite(channel), "Added to favourites", 1)
                }
                // The flag in memory changes only when the database call reports success.
                if (res[0] as Boolean) {
                    channels[pos].setFavourite(res[2] as Int)
                    // In the "fav" category an unfavourited channel leaves the list at once,
                    // without a toast; elsewhere the toast confirms the change. The focused
                    // position follows its channel, and is dropped with it.
                    if (catId == "fav" && res[2] as Int == 0) {
                        channels.removeAt(pos)
                        notifyItemRemoved(pos)
                        // Example: if the row at position 2 is removed while position 5 is
                        // focused, focus becomes 4 and stays on the same channel.
                        if (pos < focusedPosition) focusedPosition -= 1 else if (pos == focusedPosition) focusedPosition = -1
                    } else {
                        Toast.makeText(background.context, res[1] as String, Toast.LENGTH_SHORT)
                                .show()
                    }
                }
                // Returning true consumes the long press.
                true
            }

            adapterPosition.takeIf {
                it != RecyclerView.NO_POSITION
            }?.also {
                // The activated state comes from the position, because a recycled view may still
                // show the activated state of its last row.
                background.isActivated = it == focusedPosition

                // Consumes the one-shot mark so that focus is requested only once.
                if (selectedPosition == adapterPosition) {
                    selectedPosition = -1
                    background.requestFocus()
                }
            } ?: run {
                // A holder without a position is never drawn activated.
                background.isActivated = false
            }

            // Replaced on every bind, so focus reports the channel currently bound.
            background.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    focusListener?.onChannelFocused(channel)
                }
            }
        }
    }
}
