/*
 * Shows live TV as a horizontal strip of categories from the local database above a grid of the
 * selected category's live channels. Choosing a category, first index 0 in onCreate and then with
 * the arrow buttons, reloads the grid through onCategorySelected. Clicking a channel stores it in
 * lastChannel, then either opens a blocked-channel dialog, whose onUnlocked callback resumes
 * playback, or plays it at once. Playback builds a stream URL and tries an external player,
 * falling back to ActivityPlayer.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v3api.adapter.CategoryClickListener
import com.zallerio.blackuhdpro.v3api.adapter.ChannelCategoryAdapter
import com.zallerio.blackuhdpro.v3api.adapter.ChannelGridAdapter
import com.zallerio.blackuhdpro.v3api.adapter.ChannelListener
import com.zallerio.blackuhdpro.v3api.c.ChannelBlockedDialog
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.player.ChannelFilter
import com.zallerio.blackuhdpro.v3api.player.GridColumnCalculator
import com.zallerio.blackuhdpro.v3api.player.PlayerLauncher
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.zallerio.blackuhdpro.v3api.player.scroll.ListScrollHelper
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import com.br.cstecp2p.R

class ListTVActivity : AppCompatActivity(), CategoryClickListener, ChannelListener, ChannelBlockedDialog.OnChannelBlockedListener {
    private lateinit var logoView: TopBar
    private lateinit var dbHandler: DbHandler
    private lateinit var catsAdapter: ChannelCategoryAdapter
    /**
     * Captured from currentFocus in onPause and re-focused in onResume; it stays null when nothing
     * had focus, so no focus is requested.
     */
    private var focusedView: View? = null
    /**
     * Assigned in onCreate before any click can happen, so playLiveChannel always finds it set.
     */
    private lateinit var format: String
    /**
     * Kept because onUnlocked gets no channel argument, so the dialog path can still play the
     * channel that was clicked.
     */
    private var lastChannel: Channel? = null

    private lateinit var channelsAdapterTVChannelsGrid: ChannelGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_tv_list)
        dbHandler = DbHandler(this)
        findViewById<RecyclerView>(ViewIds.listCats).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.listCats).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        val cats = dbHandler.getCategories(true)
        catsAdapter = ChannelCategoryAdapter(this, cats, this, limited = true)
        findViewById<RecyclerView>(ViewIds.listCats).adapter = catsAdapter

        // A dimension resource in pixels; the grid's column count is derived from it and the
        // window size.
        val minWidth = resources.getDimension(R.dimen.mediaContentWidth)
        findViewById<RecyclerView>(ViewIds.listContent).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.listContent).layoutManager =
            GridLayoutManager(this, GridColumnCalculator.calculateColumns(resources, windowManager, minWidth))
        channelsAdapterTVChannelsGrid = ChannelGridAdapter(this, this, dbHandler)
        findViewById<RecyclerView>(ViewIds.listContent).adapter = channelsAdapterTVChannelsGrid

        // Marks the first category as focused and fills the grid with its channels before the user
        // can interact.
        catsAdapter.focusPosition(0)
        catsAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(ViewIds.listCats).scrollToPosition(0)
        onCategorySelected(0, catsAdapter.getCategory(0))

        // Created in onCreate because onPause, onResume and onDestroy all use it without a null
        // check.
        logoView = TopBar(this)
        logoView.enableRefresh()
        format = StreamUrlBuilder.getContentFormat(this)
        setupFocusNavigation()
        setupChannelFocusHandler()
    }

    /**
     * Uses -1 to mean "already at the edge", so there is no wrap-around. With focus on 2 of 5
     * categories, forward gives 3. At the last one it gives -1 and nothing changes.
     */
    private fun moveCategory(forward: Boolean) {
        val newIndex = if (forward) {
            if (!catsAdapter.isLast) catsAdapter.focusedPosition + 1 else -1
        } else {
            if (!catsAdapter.isFirst) catsAdapter.focusedPosition - 1 else -1
        }
        if (newIndex != -1) {
            catsAdapter.focusPosition(newIndex)
            catsAdapter.notifyDataSetChanged()
            findViewById<RecyclerView>(ViewIds.listCats).smoothScrollToPosition(newIndex)
            onCategorySelected(newIndex, catsAdapter.getCategory(newIndex))
        }
    }

    /**
     * Releases the clock before super, while the view is still alive.
     */
    override fun onDestroy() {
        logoView.releaseClock()
        super.onDestroy()
    }

    override fun onPause() {
        logoView.stopClock()
        focusedView = currentFocus
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logoView.startClock()
        focusedView?.requestFocus()
    }

    /**
     * Resolve o URL do canal ao vivo e inicia o player.
     * Tenta abrir o URL pelo PlayerLauncher; se não for possível, usa o ActivityPlayer.
     */
    private fun playLiveChannel() {
        // Returns silently if no channel has been clicked yet.
        val channel = lastChannel ?: return
        val url = StreamUrlBuilder.build(this, channel.streamId, "live", format)
        val launched = PlayerLauncher.playInMxPlayer(this, url)
        if (!launched) {
            // The fallback gets the raw stream id, not the built URL, with the format, the "live"
            // type and the focused category index.
            startActivity(Intent(this, ActivityPlayer::class.java).apply {
                putExtra("contentFormat", format)
                putExtra("contentUrl", channel.streamId)
                putExtra("what", "live")
                putExtra("selectedCatSeason", catsAdapter.focusedPosition)
            })
        }
    }

    /**
     * Configura a navegação por foco entre os botões e as listas.
     */
    private fun setupFocusNavigation() {
        // Up and left from btnAuxBack point back at itself, so D-pad focus cannot leave the screen
        // in those directions. btnSettings does the same for up and right.
        findViewById<ImageButton>(ViewIds.buttonArrowLeft).nextFocusUpId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.buttonArrowLeft).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusUpId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusRightId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusDownId = R.id.buttonArrowLeft

        // Mirrors focus into the selected state, so selector drawables can show which arrow is
        // focused.
        findViewById<ImageButton>(ViewIds.buttonArrowLeft).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }
        findViewById<ImageButton>(ViewIds.buttonArrowRight).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus -> view.isSelected = hasFocus }
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusUpId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusRightId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusDownId = R.id.buttonArrowRight
        findViewById<ImageButton>(ViewIds.buttonArrowRight).nextFocusRightId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.buttonArrowRight).nextFocusUpId = R.id.btnSettings
        // The right arrow's left and down directions hand focus to the category strip and the
        // channel grid.
        findViewById<ImageButton>(ViewIds.buttonArrowRight).nextFocusLeftId = R.id.listCats
        findViewById<ImageButton>(ViewIds.buttonArrowRight).nextFocusDownId = R.id.listContent
    }

    /**
     * Configura o tratamento de foco do grid de canais (não-Leanback).
     */
    private fun setupChannelFocusHandler() {
        // On Leanback devices the grid keeps its default focus behaviour and no handler is
        // installed.
        if (ListScrollHelper.isLeanback(this)) return
        channelsAdapterTVChannelsGrid.setFocusHandler(object:FocusableViewHolder.FilterOption {
            override fun onFocused(position: Int) {
                // Converts the holder's position through the helper, and scrolls only to positions
                // the helper reports as scrollable.
                val pos = ListScrollHelper.toAdapterPosition(findViewById(ViewIds.listContent), position)
                if (ListScrollHelper.isScrollable(pos)) {
                    channelsAdapterTVChannelsGrid.setFocusedPosition(pos)
                    findViewById<RecyclerView>(ViewIds.listContent).smoothScrollToPosition(pos)
                }
            }
        })
    }

    /**
     * The View argument is unused; both handlers only step the category focus.
     */
    public fun onArrowLeftClick(view: View) { moveCategory(forward = false) }
    public fun onArrowRightClick(view: View) { moveCategory(forward = true) }

    /**
     * Focusing a channel has no effect here; only clicks act.
     */
    override fun onChannelFocused(channel: Channel) {}

    override fun onChannelClicked(channel: Channel) {
        lastChannel = channel
        // lastChannel is set before this check, so the dialog's onUnlocked can play the same
        // channel later.
        if (ChannelFilter.isBlocked(channel, catsAdapter.list)) {
            ChannelBlockedDialog().show(supportFragmentManager, ChannelBlockedDialog::class.java.simpleName)
        } else {
            playLiveChannel()
        }
    }

    /**
     * Invoked by ChannelBlockedDialog after a successful unlock.
     */
    override fun onUnlocked() {
        playLiveChannel()
    }

    /**
     * The position argument is ignored; channels are loaded by the category's live stream id with
     * type "live".
     */
    override fun onCategorySelected(position: Int, category: Category) {
        val chs = dbHandler.getStreams(category.liveStreamCategoryID, "live")
        channelsAdapterTVChannelsGrid.updateChannels(chs, category.liveStreamCategoryID)
        // An empty category sets no focused position, so focus is never pointed at a missing item.
        if (channelsAdapterTVChannelsGrid.itemCount > 0)
            channelsAdapterTVChannelsGrid.setFocusedPosition(0)
    }
}
