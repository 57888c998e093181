/*
 * Lists PlayerContent items in a player's side list and tracks a single selected row in
 * selectedPosition, where -1 means none. setContents loads a list and category. Clicking an
 * unselected row selects it by rebinding the old and new rows and reports onPlayerContentSelected.
 * Clicking the current row reports onPlayerContentSelectedAgain. Focus gains are passed to an
 * optional PlayerContentFocusListener. A long press toggles the favourite of the item's channel
 * through DbHandler. Each bind marks the selected row activated and focused, and sets its left
 * focus to leftFocusId and its right focus to the right-arrow button.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class PlayerChannelAdapter(private val context: Context,
                           private val playerContentListener: ContentListener,
                           private val favouriteStore: DbHandler,
                           private var focusHandler: FocusableViewHolder.FilterOption? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface PlayerStateListener

    interface PlayerContentFocusListener {
        fun onPlayerContentFocus(content: PlayerContent)
    }

    private var playerListener: PlayerStateListener? = null
    private var focusListener: PlayerContentFocusListener? = null
    private var contents: MutableList<PlayerContent> = ArrayList()
    private var selectedPosition: Int = -1
    /**
     * Every row gets this id as nextFocusLeftId at bind time, so a change shows only on rows bound
     * afterwards.
     */
    private var leftFocusId: Int = R.id.exo_ffwd
    /**
     * Read by the long-press handler; reading it before setContents throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var categoryId: String

    fun getLeftFocusId(): Int {
        return leftFocusId
    }
    fun setContents(contents: MutableList<PlayerContent>?, categoryId: String) {
        this.categoryId = categoryId
        // A null list empties the currently held list in place and keeps selectedPosition
        // unchanged.
        if (contents == null) {
            this.contents.clear()
        } else {
            // A new list is kept by reference, and the selection is cleared to -1.
            this.contents = contents
            setSelectedPosition(-1)
        }
        notifyDataSetChanged()
    }

    /**
     * A linear scan that returns the first index whose streamId matches, or null if none matches.
     */
    fun indexOfStream(streamId: String): Int? {
        contents.indices.forEach { index ->
            if (contents[index].streamId == streamId) {
                return index
            }
        }
        return null
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setFocusHandler(focusHandler: FocusableViewHolder.FilterOption?) {
        this.focusHandler = focusHandler
    }

    fun setLeftFocusId(leftFocusId: Int) {
        this.leftFocusId = leftFocusId
    }

    fun selectFirst() {
        if (itemCount > 0) {
            setSelectedPosition(0)
            notifyItemChanged(0)
        }
    }

    /**
     * Both the previous and the new rows are rebound, so the old row loses its activated state and
     * the new one gains it; moving from 2 to 5 rebinds rows 2 and 5.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        val previousSelected = this.selectedPosition
        this.selectedPosition = selectedPosition
        if (previousSelected != -1) {
            notifyItemChanged(previousSelected)
        }
        notifyItemChanged(selectedPosition)
    }

    fun refreshSelection() {
        // An out-of-range selection falls back to row 0; with selectedPosition -1 and 4 items, row
        // 0 is rebound.
        notifyItemChanged(if (selectedPosition >= 0 && selectedPosition < contents.size) {
            selectedPosition
        } else {
            0
        })
    }

    fun getSelectedContent(): PlayerContent? {
        if (contents.isEmpty()) {
            return null
        }
        // The same fallback applies here, so with no selection and a non-empty list this returns
        // the first item.
        return contents[if (selectedPosition >= 0 && selectedPosition < contents.size) selectedPosition else 0]
    }

    fun getFocusHandler(): FocusableViewHolder.FilterOption? {
        return focusHandler
    }

    fun getContent(position: Int): PlayerContent {
        // There is no bounds check, so a position outside 0 until itemCount throws
        // IndexOutOfBoundsException.
        return contents[position]
    }

    fun setFocusListener(focusListener: PlayerContentFocusListener?) {
        this.focusListener = focusListener
    }

    fun getFocusListener(): PlayerContentFocusListener? {
        return focusListener
    }

    fun setPlayerListener(playerListener: PlayerStateListener?) {
        this.playerListener = playerListener
    }

    override fun getItemCount(): Int {
        return contents.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PlayerChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.v3_item_player_channel, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PlayerChannelAdapter.PlayerChannelViewHolder).bind(contents[position])
    }

    inner class PlayerChannelViewHolder(view: View) : FocusableViewHolder(view, focusHandler) {
        private val background: LinearLayout = view.findViewById(ViewIds.bg)
        private val imageView: ImageView = view.findViewById(ViewIds.channelImage)
        private val nameView: TextView = view.findViewById(ViewIds.contentName)

        fun bind(content: PlayerContent) {
            attachFocus(background)
            // A null icon hides the image instead of loading a placeholder; a reused row shows it again.
            if (content.icon != null) {
                imageView.visibility = View.VISIBLE
                Glide.with(context).load(content.icon).apply(RequestOptions().placeholder(R.drawable.app_logo).error(R.drawable.app_logo)).into(imageView)
            } else {
                imageView.visibility = View.INVISIBLE
            }

            nameView.text = content.name
            background.setOnClickListener {
                val position = this.currentPosition()
                if (position != null && position != RecyclerView.NO_POSITION) {
                    if (position == getSelectedPosition()) {
                        playerContentListener.onPlayerContentSelectedAgain(position, content)
                    } else {
                        // The selection changes before the listener runs, so the listener sees the
                        // new getSelectedPosition.
                        setSelectedPosition(position)
                        playerContentListener.onPlayerContentSelected(position, content)
                    }
                }
            }

            // Toggles the favourite flag; in the favourites category an unfavourited item is removed
            background.setOnLongClickListener {
                val position = adapterPosition
                // Items without a channel cannot be favourited, and returning false leaves the
                // long press unconsumed.
                if (position == RecyclerView.NO_POSITION || contents[position].channel == null) {
                    return@setOnLongClickListener false
                }
                val channel = contents[position].channel!!

                // The array holds the store's success result, the toast text and the new flag,
                // which is 0 after removal and 1 after adding.
                val returns = if (channel.isFavourite()) arrayOf(favouriteStore.removeFavourite(channel), "Deleted from favourites", 0)
                else arrayOf(favouriteStore.addFavourite(channel), "Added to favourites", 1)

                if (returns[0] as Boolean) {
                    contents[position].channel!!.setFavourite(returns[2] as Int)
                    // In the "fav" category an unfavourited row is removed from the list, and no
                    // toast is shown. The selection follows its row, and is dropped with it.
                    if (categoryId == "fav" && returns[2] as Int == 0) {
                        contents.removeAt(position)
                        notifyItemRemoved(position)
                        // Worked cases with selectedPosition 5: removing row 2 shifts it to 4,
                        // removing row 5 sets it to -1, and removing row 7 leaves it at 5.
                        if (position < selectedPosition) selectedPosition-- else if (position == selectedPosition) selectedPosition = -1
                        return@setOnLongClickListener true
                    }
                    Toast.makeText(background.context, returns[1] as String, Toast.LENGTH_SHORT).show()
                }
                true
            }

            // The focus listener is called only when the row gains focus while the holder still
            // has a bound position.
            background.setOnFocusChangeListener { _, hasFocused ->
                this.currentPosition()?.let {
                    if (hasFocused) {
                        getFocusListener()?.onPlayerContentFocus(content)
                    }
                }
            }

            val position = adapterPosition
            // Holders are reused, so activation is set or cleared on every bind. The selected row
            // also takes focus each time it is rebound.
            if (position != RecyclerView.NO_POSITION && position == getSelectedPosition()) {
                background.isActivated = true
                background.requestFocus()
            } else {
                background.isActivated = false
            }
            background.nextFocusLeftId = getLeftFocusId()
            // Right navigation from every row goes to the btnArrowRight view.
            background.nextFocusRightId = R.id.btnArrowRight
        }

        /**
         * Maps NO_POSITION to null so callers can use a null check.
         */
        private fun currentPosition(): Int? {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return null
            }
            return position
        }
    }
}
