/*
 * Preview screen for live TV that joins a category list, a channel list and an EPG list to an
 * embedded player. Choosing a category loads its live streams from dbHandler into the channel
 * adapter. Selecting a channel, after a ChannelBlockedDialog unlock when ChannelFilter reports it
 * blocked, hands its stream id to the player and asks EpgRetriever for events, which fill the EPG
 * list. Focusing a channel refreshes only the info panel and EPG, leaving playback alone. Category
 * and channel positions go to PreferenceHelper on pause and destroy and are restored on each
 * resume, and a click on an already playing selection opens full screen.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.view.View
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.v3api.adapter.CategoryClickListener
import com.zallerio.blackuhdpro.v3api.adapter.ChannelAdapter
import com.zallerio.blackuhdpro.v3api.adapter.ChannelCategoryAdapter
import com.zallerio.blackuhdpro.v3api.adapter.ChannelListener
import com.zallerio.blackuhdpro.v3api.adapter.EpgAdapter
import com.zallerio.blackuhdpro.v3api.adapter.EpgListener
import com.zallerio.blackuhdpro.v3api.adapter.PlayerContent
import com.zallerio.blackuhdpro.v3api.c.ChannelBlockedDialog
import com.zallerio.blackuhdpro.v3api.epg.retriever.EpgRetriever
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.player.ChannelFilter
import com.zallerio.blackuhdpro.v3api.player.PlayerLauncher
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.zallerio.blackuhdpro.v3api.player.scroll.ListScrollHelper
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.v3_activity_tv_preview.*

class PreviewTVActivity : BasePlayerActivity(R.layout.v3_activity_tv_preview),
    EpgListener, CategoryClickListener, ChannelListener, ChannelAdapter.ChannelFocusListener, EpgRetriever.EpgListener {

    private lateinit var logoView: TopBar

    // Set only in onCategorySelected; reading it before any category is chosen throws
    // UninitializedPropertyAccessException.
    private lateinit var selectedCategoryId: String

    // Channel most recently passed to onChannelSelected; updatePlayer does nothing while this is
    // null.
    private var selectedChannel: Channel? = null

    private lateinit var epgLayoutManager: LinearLayoutManager

    private var focusEnabled: Boolean = true

    // Cleared when a channel is selected and set again by updatePlayer, so onChannelClicked goes
    // full screen only once the selection has actually reached the player.
    private var fullScreenPending = false

    private lateinit var epgAdapter: EpgAdapter

    private lateinit var channelsAdapter: ChannelAdapter

    private lateinit var catsAdapter: ChannelCategoryAdapter

    // Channel position read back from preferences; it is applied only if it fits the channel list
    // of the restored category.
    private var selectedChannelIndex: Int? = null

    // View that held focus at onPause, asked to take focus again in onResume.
    private var focusedView: View? = null

    private lateinit var epgRetriever: EpgRetriever

    private fun updatePlayer() {
        // Set before the null check, so even with no selected channel the next click takes the
        // full-screen path.
        fullScreenPending = true
        selectedChannel?.let { ch ->
            if (playerView.contentUrl == null || playerView.contentUrl != ch.streamId) {
                playerView.contentUrl = ch.streamId
                playerView.play()
            }
            // Panel is reset to the logo and blank text first; Glide then swaps in the icon,
            // falling back to the logo on load failure.
            epgChannelIcon.setImageResource(R.drawable.app_logo)
            epgTitle.text = ""
            desc.text = ""
            channelName.text = ch.name
            Glide.with(this).load(ch.streamIcon).apply(RequestOptions().placeholder(R.drawable.app_logo).error(R.drawable.app_logo)).into(epgChannelIcon)
            loadEpg(ch)
        }
    }

    private fun saveSelection() {
        // Saves only when both lists have a focused position (above -1), so a moment with nothing
        // focused does not overwrite the stored pair.
        if (catsAdapter.focusedPosition > -1){
            if (channelsAdapter.focusedPosition > -1) {
                PreferenceHelper.saveLastValues(this, catsAdapter.focusedPosition, channelsAdapter.focusedPosition)
            }
        }
    }

    private fun loadEpg(channel: Channel) {
        // Clearing first means that if getEpg yields its Boolean result, the panel stays empty
        // rather than showing the previous channel's events.
        epgAdapter.setEvents(null)
        epgTitle.text = ""
        desc.text = ""
        // getEpg returns either a Boolean or the event list; any non-Boolean value is cast to
        // MutableList<EpgEvent> and handed to onEpgLoaded.
        when (val eventsOrError = epgRetriever.getEpg(channel.epgChannelId)) {
            is Boolean -> {
                // Do nothing
            }
            else -> {
                onEpgLoaded(eventsOrError as MutableList<EpgEvent>)
            }
        }
    }

    private fun restoreSelection() {
        // Index 0 holds the category position and index 1 the channel position, matching
        // saveLastValues. Saved (2, 5) with 8 channels in category 2 focuses category 2, reloads
        // its channels, then selects and scrolls to channel 5; a saved 9 would leave channel 0
        // selected by onCategorySelected.
        val selected = PreferenceHelper.getLastValues(this)
        selectedChannelIndex = selected[1]
        if (selected[0] >= 0){
            if (selected[0] < catsAdapter.itemCount){
                catsAdapter.focusPosition(selected[0])
                // Must run before the channel range check, because channelsAdapter.itemCount only
                // reflects the newly loaded category after this call.
                onCategorySelected(catsAdapter.focusedPosition, catsAdapter.getCategory(catsAdapter.focusedPosition))
                listCategories.scrollToPosition(catsAdapter.focusedPosition)
                selectedChannelIndex?.let {
                    if (it in 0 until channelsAdapter.itemCount){
                        channelsAdapter.selectedPosition = it
                        channelsAdapter.focusedPosition = it
                        if (channelsAdapter.focusedPosition >= 0 && channelsAdapter.focusedPosition < channelsAdapter.itemCount){
                            onChannelSelected(channelsAdapter.getChannel(channelsAdapter.focusedPosition))
                            listContent.scrollToPosition(channelsAdapter.focusedPosition)
                        }
                    }
                }
            }
        }
    }

    private fun setupFocusOrder() {
        // Replaces any earlier focus listener on layoutTitle with a no-op; the next lines route
        // D-pad focus between the header buttons and the category list.
        layoutTitle.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        btnSettings.nextFocusLeftId = R.id.layoutTitle
        btnAuxBack.nextFocusDownId = R.id.listCategories
        btnAuxBack.nextFocusRightId = R.id.btnSettings
    }

    private fun setupAdapterListeners() {
        // Filters are installed only when wrapping is enabled; whenever
        // ListScrollHelper.isFirstVisible is true for the focused position, selection jumps to
        // item 0 and the list scrolls to the top.
        if (!ListScrollHelper.isScrollWrapDisabled(this)){
            catsAdapter.selectedFilter = object : FocusableViewHolder.FilterOption {
                override fun onFocused(position: Int) {
                    if (ListScrollHelper.isFirstVisible(listCategories, position)) {
                        catsAdapter.selectPosition(0)
                        listCategories.smoothScrollToPosition(0)
                    }
                }
            }
            channelsAdapter.selectedFilter = object : FocusableViewHolder.FilterOption {
                override fun onFocused(position: Int) {
                    if (ListScrollHelper.isFirstVisible(listContent, position)) {
                        channelsAdapter.selectedPosition = 0
                        listContent.smoothScrollToPosition(0)
                    }
                }
            }
        }
    }

    override fun showEpgLoading() {
        listEpgIndicator.visibility = View.VISIBLE
    }

    override fun onCategorySelected(pos: Int, category: Category) {
        // Events are cleared so the EPG list never shows a channel from the previous category. An
        // empty category leaves the channel selection untouched.
        epgAdapter.setEvents(null)
        selectedCategoryId = category.liveStreamCategoryID
        channelsAdapter.setChannels(dbHandler.getStreams(selectedCategoryId, "live"), selectedCategoryId)
        if (channelsAdapter.itemCount > 0){
            channelsAdapter.selectedPosition = 0
            listContent.scrollToPosition(0)
        }
    }

    override fun onChannelSelected(channel: Channel) {
        fullScreenPending = false
        selectedChannel = channel
        // A blocked channel reaches the player only through onUnlocked; if the dialog closes
        // without unlocking, selectedChannel has already changed but the old stream keeps playing
        // and fullScreenPending stays false.
        if (ChannelFilter.isBlocked(channel, catsAdapter.list)){
            val dialog = ChannelBlockedDialog()
            dialog.listener = object : ChannelBlockedDialog.OnChannelBlockedListener {
                override fun onUnlocked() {
                    updatePlayer()
                }
            }
            dialog.show(supportFragmentManager, ChannelBlockedDialog::class.java.simpleName)
        } else updatePlayer()
    }

    override fun showEpgInfo(epg: EpgEvent) {
        epgTitle.text = (epg.title ?: "")
        desc.text = (epg.description ?: "")
        // Focus links are set again each time event details are shown.
        setupFocusOrder()
    }

    override fun onEpgLoaded(epg: MutableList<EpgEvent>) {
        // An empty list returns early, leaving the panel blank as loadEpg left it.
        if (epg.isEmpty()) return
        epgAdapter.setEvents(epg)
        // Title and description come from the adapter's selectedPosition after setEvents, and that
        // event is scrolled to the top with zero offset.
        epgTitle.text = epg[epgAdapter.selectedPosition].title
        desc.text = epg[epgAdapter.selectedPosition].description
        epgLayoutManager.scrollToPositionWithOffset(epgAdapter.selectedPosition, 0)
    }

    override fun hideEpgLoading() {
        listEpgIndicator.visibility = View.GONE
    }

    override fun onChannelClicked(channel: Channel) {
        // When nothing is pending, the unlock dialog is shown; on unlock, updatePlayer plays
        // selectedChannel, not the clicked channel argument.
        if (fullScreenPending) goFullScreen(null)
        else {
            val dialog = ChannelBlockedDialog()
            dialog.listener = object : ChannelBlockedDialog.OnChannelBlockedListener {
                override fun onUnlocked() {
                    updatePlayer()
                }
            }
            dialog.show(supportFragmentManager, ChannelBlockedDialog::class.java.simpleName)
        }
    }

    // Only the info panel and EPG follow focus, so the panel can describe a channel other than the
    // one playing.
    override fun onChannelFocused(channel: Channel) {
        epgChannelIcon.setImageResource(R.drawable.app_logo)
        epgTitle.text = ""
        desc.text = ""
        channelName.text = channel.name
        Glide.with(this)
            .load(channel.streamIcon)
            .apply(RequestOptions()
                .placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo))
            .into(epgChannelIcon)
        loadEpg(channel)
    }

    fun goFullScreen(v: View?){
        // Nothing happens without a content URL; contentFormat is asserted non-null, so a null
        // format throws here.
        if (playerView.contentUrl != null) {
            val url = StreamUrlBuilder.build(this, playerView.contentUrl!!, "live", playerView.contentFormat!!)
            // If PlayerLauncher reports it could not play the URL, the in-app ActivityPlayer is
            // started with the current stream and category position, and this activity finishes.
            if (!PlayerLauncher.playInMxPlayer(this, url)){
                val intent = Intent(this, ActivityPlayer::class.java)
                intent.putExtra("fromTvPreview", true)
                intent.putExtra("what", "live")
                intent.putExtra("contentUrl", playerView.contentUrl)
                intent.putExtra("contentFormat", playerView.contentFormat)
                intent.putExtra("selectedCatSeason", catsAdapter.focusedPosition)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Content type and format come from the launching intent's "what" and "contentFormat"
        // extras; player controls are disabled for the preview.
        playerView.contentType = intent.getStringExtra("what")
        playerView.contentFormat = intent.getStringExtra("contentFormat")
        playerView.enableControls(false)
        super.onCreate(savedInstanceState)
        listCategories.setHasFixedSize(true)
        listCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets the category list held by the base activity and this activity as its
        // click listener.
        catsAdapter = ChannelCategoryAdapter(this, listCategoriesChannels, this)
        listCategories.adapter = catsAdapter

        listContent.setHasFixedSize(true)
        listContent.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        channelsAdapter = ChannelAdapter(this, this, dbHandler)
        channelsAdapter.focusListener = this
        listContent.adapter = channelsAdapter

        listEpg.setHasFixedSize(true)
        epgLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listEpg.layoutManager = epgLayoutManager
        epgAdapter = EpgAdapter(this, this)
        epgAdapter.setListener(object : EpgAdapter.EpgAdapterListener {
            override fun onPositionChanged(position: Int) {
                // Whenever the adapter's position changes, that event is brought to the top of the
                // EPG list.
                epgLayoutManager.scrollToPositionWithOffset(position, 0)
            }
        })
        listEpg.adapter = epgAdapter

        epgRetriever = EpgRetriever(this, this)

        // Snapping keeps one EPG row aligned after a fling.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(listEpg)

        logoView = TopBar(this)
        logoView.enableRefresh()

        // Raises the blur layer above its siblings in the drawing order.
        layoutBlur.bringToFront()

        setupFocusOrder()

        setupAdapterListeners()
    }

    override fun onDestroy() {
        logoView.releaseClock()
        // Saved in both onPause and onDestroy, so the last focused pair survives either path.
        saveSelection()
        super.onDestroy()
    }

    override fun onPause() {
        logoView.stopClock()
        saveSelection()
        // Captured before super.onPause so onResume can restore focus to the same view.
        focusedView = currentFocus
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning here re-selects the saved channel through
        // onChannelSelected, and a blocked channel shows the unlock dialog again.
        restoreSelection()
        logoView.startClock()
        focusedView?.requestFocus()
    }

    override fun updateVodInfo(playerContent: PlayerContent) {
        // Not used here
    }

    override fun updateSeriesInfo(playerContent: PlayerContent) {
        // Not used here
    }

    override fun updateChannelInfo(playerContent: PlayerContent) {
        // Not used here!
    }
}
