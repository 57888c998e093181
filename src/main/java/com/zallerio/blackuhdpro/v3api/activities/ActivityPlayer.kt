/*
 * Full-screen player that plays either one URL or a browsable list of live channels, movies or
 * series episodes, with an overlay holding a category header, the content list and an info box.
 * onCreate copies the intent extras onto playerView, can restore the last live category and
 * channel from preferences, then fills the header titles. onHeaderTitleChange rebuilds the
 * adapter's list from the database or from the loaded series detail. Info for the selected item
 * arrives through callbacks: EPG events for live, MovieDetail for VOD and SeriesDetail for the
 * season titles. The shared visibility field, switched by controller show and hide, drives
 * updateVisibility, and setupFocusNavigation rewires D-pad focus after every info change.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v3api.adapter.ContentListener
import com.zallerio.blackuhdpro.v3api.adapter.PlayerChannelAdapter
import com.zallerio.blackuhdpro.v3api.adapter.PlayerContent
import com.zallerio.blackuhdpro.v3api.header.PlayerView
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.content.MovieDetail
import com.zallerio.blackuhdpro.v3api.content.MovieLoader
import com.zallerio.blackuhdpro.v3api.content.SeriesDetail
import com.zallerio.blackuhdpro.v3api.content.SeriesLoader
import com.zallerio.blackuhdpro.v3api.player.EpgHelper
import com.zallerio.blackuhdpro.v3api.player.FocusAnimator
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.zallerio.blackuhdpro.v3api.player.scroll.ListScrollHelper
import com.zallerio.blackuhdpro.v3api.epg.retriever.EpgRetriever
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import com.br.cstecp2p.R
import com.wang.avi.AVLoadingIndicatorView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Implements the content, EPG, series and movie listener interfaces so the adapter, EpgRetriever
 * and both loaders report back to this activity.
 */
class ActivityPlayer : BasePlayerActivity(R.layout.v3_activity_player), ContentListener, EpgRetriever.EpgListener, SeriesLoader.SeriesLoadCallback, MovieLoader.MovieLoadCallback {

    /**
     * SimpleDateFormat pattern for EPG times, built in onCreate by appending ".mm" to userFormat.
     */
    private lateinit var timeFormat: String
    /**
     * Hour pattern read from preferences; when it equals "HH", onEpgLoaded appends am or pm to
     * each formatted time.
     */
    private lateinit var userFormat: String
    /**
     * Header index taken from the "selectedCatSeason" extra; it selects a category for live and
     * VOD and a season for series.
     */
    private var selectedCategoryIndex = 0
    private var seriesId: String? = null
    private var seriesInfo: SeriesDetail? = null
    private var vodInfo: MovieDetail? = null
    private lateinit var logoView: TopBar
    private lateinit var contentLayoutManager: LinearLayoutManager
    private lateinit var epgRetriever: EpgRetriever
    private var fromTvPreview = false
    /**
     * Pair of saved positions, category index first and channel position second; read only when
     * the "clean" extra is set.
     */
    private var lastValues: Array<Int>? = null
    private var pendingIndex = -1

    private var keyThread: Thread? = null
    private var loadThread: Thread? = null

    private var seriesLoader: SeriesLoader? = null
    private var vodLoader: MovieLoader? = null
    private var logoVisible = false
    /**
     * Overlay state shared by the controller callbacks and updateVisibility: VISIBLE while the
     * controller is shown, GONE while it is hidden.
     */
    private var visibility = View.VISIBLE
    /**
     * True from the start of a series load until onSeriesLoaded receives both seasons and
     * episodes.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs ahead of super.onCreate because Android requires requestWindowFeature to be called
        // before the content view is set.
        setupWindow()
        //.. get intent extras
        fromTvPreview = intent.getBooleanExtra("fromTvPreview", false)
        // The extras are written to playerView before super.onCreate runs, so they are already in
        // place when the base class starts.
        playerView.singleUrl = intent.getStringExtra("singleUrl")
        playerView.contentUrl = intent.getStringExtra("contentUrl")
        playerView.contentType = intent.getStringExtra("what")
        playerView.contentFormat = intent.getStringExtra("contentFormat")
        // In "clean" mode the channel to play comes from the last saved live selection rather than
        // from the contentUrl extra.
        val clean = intent.getBooleanExtra("clean", false)
        if (clean) {
            lastValues = PreferenceHelper.getLastValues(this)
            dbHandler = DbHandler(this)
            val cats = dbHandler.getCategories(true)

            // The saved channel position is checked against the stream list of the saved category
            // before its streamId replaces contentUrl. For example, saved values [3, 7] with five
            // streams in category 3 keep the contentUrl from the extra.
            if (cats.size >= 2) {
                val list = dbHandler.getStreams(cats[lastValues!![0]].liveStreamCategoryID, "live")
                if (lastValues!![1] >= 0 && lastValues!![1] < list.size) {
                    playerView.contentUrl = list[lastValues!![1]].streamId
                }
            }
        }
        super.onCreate(savedInstanceState)
        userFormat = PreferenceHelper.getTimeFormat(this)
        // With userFormat "HH" this gives "HH.mm", so 21:05 is shown as "21.05".
        timeFormat = "$userFormat.mm"

        selectedCategoryIndex = intent.getIntExtra("selectedCatSeason", 0)
        seriesId = intent.getStringExtra("seriesId")

        // The second argument tells TopBar whether the content is live.
        logoView = TopBar(this, playerView.contentType == "live", false)
        logoView.listener = object : TopBar.TopBarListener {
            override fun onBackPressed() {
                // The top bar's back action leaves the player the same way as the Back key when
                // the controller is hidden.
                logoVisible = true
                exitToPreview()
            }

            override fun onFocusChanged() {
            }
        }

        // A null singleUrl means list mode; in single-URL mode no list, layout manager or loader
        // is set up.
        if (playerView.singleUrl == null) {
            findViewById<RecyclerView>(R.id.listContent).setHasFixedSize(true)
            contentLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.listContent).layoutManager = contentLayoutManager

            if (isVod) {
                populateCategories()
                // Movie details for the stream id in contentUrl come back later through
                // onMovieLoaded.
                vodLoader = MovieLoader(this, playerView.contentUrl!!, this)
            } else if (isSerie) {
                // Series content needs a seriesId extra. The season titles only arrive in
                // onSeriesLoaded, so the spinner stays up until then.
                seriesLoader = SeriesLoader(this, seriesId!!, this)
                // The header has no titles yet, so the spinner covers the info area until
                // onSeriesLoaded hides it.
                findViewById<AVLoadingIndicatorView>(R.id.containerInfoProgress).visibility = View.VISIBLE
                loading = true
            } else if (isLive) {
                populateCategories()
            }
        }

        // Showing the controller shows the overlay, scrolls the list to the selected item and, for
        // live content, refreshes the channel's EPG info.
        playerView.setControllerListener(object : PlayerView.PlayerViewListener {
            override fun onControllerShown() {
                visibility = View.VISIBLE
                updateVisibility()
                // contentLayoutManager is only assigned in list mode, so it is checked before use
                // to avoid an uninitialized lateinit access in single-URL mode.
                if (this@ActivityPlayer::contentLayoutManager.isInitialized) {
                    contentLayoutManager.scrollToPosition(contentAdapter.getSelectedPosition())
                }
                contentAdapter.refreshSelection()
                if (isLive) {
                    contentAdapter.getSelectedContent()?.let { updateChannelInfo(it) }
                }
            }

            override fun onControllerHidden() {
                visibility = View.GONE
                updateVisibility()
            }
        })

        // This activity receives the adapter's focus and selection callbacks through the
        // ContentListener interface.
        contentAdapter.setFocusListener(this)
        contentAdapter.setPlayerListener(object : PlayerChannelAdapter.PlayerStateListener {})
        // For live content, pressing left from the list moves focus to the left arrow button.
        if (isLive) contentAdapter.setLeftFocusId(R.id.btnArrowLeft)
        epgRetriever = EpgRetriever(this, this)
        // Raising the dark backdrop keeps it drawn above its siblings.
        findViewById<RelativeLayout>(R.id.containerBlack).bringToFront()

        updateInfoLayout()
        setupFocusNavigation()
        // VOD ends the info box at the padding line; the other types end it at the start of the
        // list.
        if (isVod) attachInfoToLine()
        else detachInfoFromLine()

        //.. manage selection
        if (clean) {
            // The saved category index must fit within the header titles before both saved
            // positions are applied to the header and the adapter.
            if (lastValues!![0] >= 0 && lastValues!![0] < (listHeaderChange.titles?.size ?: 0)) {
                listHeaderChange.selectedIndex = lastValues!![0]
                contentAdapter.setSelectedPosition(lastValues!![1])
            }
        } else if (selectedCategoryIndex >= 0 && selectedCategoryIndex < (listHeaderChange.titles?.size ?: 0)) {
            listHeaderChange.selectedIndex = selectedCategoryIndex
            // Otherwise the adapter searches for the playing stream id and selects it if it is
            // found.
            contentAdapter.indexOfStream(playerView.contentUrl ?: "")?.let { contentAdapter.setSelectedPosition(it) }
        }

        // The overlay starts hidden until the controller is shown.
        visibility = View.GONE
        updateVisibility()

        setupContentScroll()
        // Records the stream that is playing, with "no_stream_id" when there is no contentUrl.
        lastStreamIdPlaying = playerView.contentUrl ?: "no_stream_id"
    }

    override fun onResume() {
        super.onResume()
        logoView.startClock()
        // The immersive flags need API 19. They are set again on every resume so the bars stay
        // hidden after the activity returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onPause() {
        logoView.stopClock()
        loadThread?.interrupt()
        keyThread?.interrupt()
        // Saving on pause keeps the live position available for the next "clean" start.
        saveLastSelection()
        super.onPause()
    }

    override fun onDestroy() {
        // Loaders are cancelled so their callbacks do not reach a destroyed activity.
        seriesLoader?.cancel()
        vodLoader?.cancel()
        logoView.releaseClock()
        loadThread?.interrupt()
        keyThread?.interrupt()
        saveLastSelection()
        super.onDestroy()
    }

    /**
     * Rebuilds the adapter list for header position, then rewires focus, selects the first item
     * and hands off to the base class.
     */
    override fun onHeaderTitleChange(position: Int) {
        var listEps: ArrayList<PlayerContent> = ArrayList()
        if (isSerie) {
            // Episodes are keyed by the season number of the season at this header position; a
            // missing entry leaves the adapter empty.
            val eps = seriesInfo!!.episodes!![seriesInfo!!.seasons!![position].seasonNumber]
            if (eps == null) contentAdapter.setContents(null, "") else {
                for (ep in eps) {
                    // Every episode in a season uses that season's cover and overview as its image
                    // and description.
                    listEps.add(PlayerContent(seriesInfo!!.seasons!![position].cover, ep.title!!, ep.id!!, ep.containerExtension!!, description = seriesInfo!!.seasons!![position].overview ?: ""))
                }
                contentAdapter.setContents(listEps, "")
            }
        } else if (isVod) {
            // VOD lists are read from the database for the category at the same position, using
            // the "movie" stream type.
            for (vod in dbHandler.getStreams(listCategoriesVod[position].liveStreamCategoryID, "movie")) {
                listEps.add(PlayerContent(vod.streamIcon, vod.name, vod.streamId, vod.containerExtension, vod.num ?: -1, vod.tvArchive ?: -1, vod.epgChannelId.toString(), vod.description ?: ""))
            }
            contentAdapter.setContents(listEps, "")
        } else if (isLive) {
            // The "fav" check reads the category at position. Both branches then load the streams
            // of the category at listHeaderChange.selectedIndex and pass its id to the adapter.
            if (listCategoriesChannels[position].liveStreamCategoryID == "fav") {
                listEps.clear()
                for (fav in dbHandler.getStreams(listCategoriesChannels[listHeaderChange.selectedIndex].liveStreamCategoryID, "live")) {
                    listEps.add(PlayerContent(fav.streamIcon, fav.name, fav.streamId, fav.containerExtension, fav.num ?: -1, fav.tvArchive ?: -1, fav.epgChannelId.toString(), fav.description
                            ?: "", fav))
                }
                contentAdapter.setContents(listEps, listCategoriesChannels[listHeaderChange.selectedIndex].liveStreamCategoryID)
            } else {
                listEps.clear()
                for (channel in dbHandler.getStreams(listCategoriesChannels[listHeaderChange.selectedIndex].liveStreamCategoryID, "live")) {
                    listEps.add(PlayerContent(channel.streamIcon, channel.name, channel.streamId, channel.containerExtension, channel.num ?: -1, channel.tvArchive ?: -1, channel.epgChannelId.toString(), channel.description
                            ?: "", channel))
                }
                contentAdapter.setContents(listEps, listCategoriesChannels[listHeaderChange.selectedIndex].liveStreamCategoryID)
            }
        }
        setupFocusNavigation()
        // Selecting the first item only when the list has entries avoids selecting inside an empty
        // adapter.
        if (contentAdapter.itemCount > 0) contentAdapter.selectFirst()
        super.onHeaderTitleChange(position)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is handled on key release: the first press hides a visible controller and the next
        // one leaves the player.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                if (playerView.isControllerVisible()) playerView.hideController()
                else exitToPreview()
            }
        } else if (event.action == KeyEvent.ACTION_DOWN) {
            // Only center and down presses reach the views; every other key press returns false
            // without being passed on.
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return super.dispatchKeyEvent(event)
        } else if (event.action == KeyEvent.ACTION_UP) {
            keyThread?.interrupt()
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    playerView.togglePlayPause()
                    return false
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (playerView.isControllerVisible()) return false
                    // Up and down step through the list while the controller is hidden. At the
                    // list edge they fall through and show the controller, so Up with item 0
                    // selected opens it.
                    if (contentAdapter.getSelectedPosition() > 0) {
                        contentAdapter.setSelectedPosition(contentAdapter.getSelectedPosition() - 1)
                        // Moving the selection also notifies the content-selected handler, just as
                        // choosing the item would.
                        onPlayerContentSelected(contentAdapter.getSelectedPosition(), contentAdapter.getContent(contentAdapter.getSelectedPosition()))
                        return false
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (playerView.isControllerVisible()) return false
                    if (contentAdapter.getSelectedPosition() < contentAdapter.itemCount - 1) {
                        contentAdapter.setSelectedPosition(contentAdapter.getSelectedPosition() + 1)
                        onPlayerContentSelected(contentAdapter.getSelectedPosition(), contentAdapter.getContent(contentAdapter.getSelectedPosition()))
                        return false
                    }
                }

                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    playerView.rewind()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    playerView.fastForward()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    playerView.showController()
                    // Center shows the controller and also passes the release to the views.
                    return super.dispatchKeyEvent(event)
                }
                else -> return false
            }
            // reached when the list can't move any further
            playerView.showController()
        }
        return false
    }

    /**
     * Clears the live info texts and hides the info box first, so stale EPG data is not shown
     * while the new lookup runs.
     */
    override fun updateChannelInfo(playerContent: PlayerContent) {
        findViewById<TextView>(R.id.contentName).text = ""
        findViewById<TextView>(R.id.contentDateTime).text = ""
        findViewById<TextView>(R.id.contentDescLiveTv).text = ""
        findViewById<RelativeLayout>(R.id.containerInfo).visibility = View.GONE

        updateVisibility()
        setupFocusNavigation()

        // the retriever answers with a Boolean when no EPG list is available
        val epgEvents = epgRetriever.getEpg(playerContent.channel?.epgChannelId ?: "")
        // getEpg returns either a Boolean, when no event list is available, or the list itself,
        // which is handed straight to onEpgLoaded.
        if (epgEvents !is Boolean) {
            @Suppress("UNCHECKED_CAST")
            onEpgLoaded(epgEvents as MutableList<EpgEvent>)
        }
    }

    override fun updateVodInfo(playerContent: PlayerContent) {
        // Any load still running is cancelled before the new stream id is requested; the result
        // arrives in onMovieLoaded.
        vodLoader?.cancel()
        vodLoader?.load(playerContent.streamId)
    }

    override fun updateSeriesInfo(playerContent: PlayerContent) {
    }

    /**
     * Turns the loaded seasons into header titles, skipping seasons without a name. The spinner is
     * hidden in every case, even for a null result.
     */
    override fun onSeriesLoaded(seriesDetail: SeriesDetail?) {
        if (seriesDetail != null) {
            seriesInfo = seriesDetail
            if (seriesInfo!!.seasons != null && seriesInfo!!.episodes != null) {
                var listSeas: ArrayList<String> = ArrayList()
                for (season in seriesInfo!!.seasons!!) {
                    if (season.name != null) listSeas.add(season.name!!)
                }
                listHeaderChange.titles = listSeas
                // Setting the header index here lets the season's episodes be listed, since a
                // title change leads to onHeaderTitleChange.
                listHeaderChange.selectedIndex = selectedCategoryIndex
                loading = false
            }
        }
        findViewById<AVLoadingIndicatorView>(R.id.containerInfoProgress).visibility = View.GONE
    }

    /**
     * The description text decides whether updateVisibility shows the info box, so focus is
     * rewired after it changes.
     */
    override fun onMovieLoaded(movieDetail: MovieDetail?) {
        vodInfo = movieDetail
        findViewById<TextView>(R.id.contentDesc).text = movieDetail?.movieInfo?.description ?: ""
        updateVisibility()
        setupFocusNavigation()
    }

    override fun onNoContent() {
    }

    /**
     * Shows title, time range and description of the event that is currently airing; if none is
     * found, the texts stay as cleared by updateChannelInfo.
     */
    override fun onEpgLoaded(epg: MutableList<EpgEvent>) {
        //..check current event..
        val index = EpgHelper.findCurrentIndex(this, epg)
        if (index != null && epg.isNotEmpty()) {
            val entry = epg[index]
            val sdfChannelsShow = SimpleDateFormat(timeFormat, Locale.getDefault())
            val ta = sdfChannelsShow.format(entry.start)
            val tb = sdfChannelsShow.format(entry.end)
            val time = when {
                userFormat == "HH" -> {
                    // The am/pm suffix comes from the first two digits of each time. With "HH.mm",
                    // a start of 21:05 and an end of 09:30 give "21.05pm - 09.30am".
                    val tAmPm = if (ta.substring(0, 2).toInt() >= 12) "pm" else "am"
                    val tPmPm = if (tb.substring(0, 2).toInt() >= 12) "pm" else "am"
                    "$ta$tAmPm - $tb$tPmPm"
                }
                else -> "$ta - $tb"
            }
            findViewById<TextView>(R.id.contentName).text = entry.title
            findViewById<TextView>(R.id.contentDateTime).text = time
            findViewById<TextView>(R.id.contentDescLiveTv).text = entry.description
        }
        updateVisibility()
        setupFocusNavigation()
    }

    //... private methods...
    private fun populateCategories() {
        // Series titles come from onSeriesLoaded instead, so only live and VOD use the category
        // names here.
        if (isLive || isVod) {
            val listSeas: ArrayList<String> = ArrayList()
            for (itemCat in if (isLive) listCategoriesChannels else listCategoriesVod) {
                listSeas.add(itemCat.liveStreamCategoryName)
            }
            listHeaderChange.titles = listSeas
            listHeaderChange.selectedIndex = selectedCategoryIndex
        }
    }

    private fun setupWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Applies the shared visibility field to the logo and, in list mode, to the backdrop, title,
     * list and info box.
     */
    private fun updateVisibility() {
        logoView.setLogoVisibility(visibility)
        // Single-URL mode has no overlay list, so only the logo follows the controller.
        if (playerView.singleUrl != null) return
        findViewById<RelativeLayout>(R.id.containerBlack).visibility = visibility
        findViewById<LinearLayout>(R.id.containerTitle).visibility = visibility
        findViewById<RecyclerView>(R.id.listContent).visibility = visibility
        // the info box is only shown when it has something to show
        findViewById<RelativeLayout>(R.id.containerInfo).visibility = if (playerView.contentType.let { if (it != null) {
            if (isLive) {
                (findViewById<TextView>(R.id.contentName).text.isNotEmpty() || findViewById<TextView>(R.id.contentDateTime).text.isNotEmpty() || findViewById<TextView>(R.id.contentDescLiveTv).text.isNotEmpty())
            } else {
                (findViewById<TextView>(R.id.contentDesc).text.isNotEmpty())
            }
        } else false }) visibility else View.GONE
    }

    private fun updateInfoLayout() {
        when {
            // Only the info layout that matches the content type is made visible.
            isLive -> findViewById<ConstraintLayout>(R.id.layoutLiveTv).visibility = View.VISIBLE
            isVod || isSerie -> findViewById<ConstraintLayout>(R.id.layoutContentDesc).visibility = View.VISIBLE
        }
    }

    /**
     * Sets the D-pad focus graph by hand. It is rerun after every info change because btnAuxBack's
     * down target depends on whether the info box is visible.
     */
    private fun setupFocusNavigation() {
        findViewById<ImageButton>(R.id.btnAuxBack).isFocusable = true
        if (playerView.singleUrl == null) {
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusRightId = R.id.btnArrowLeft
            // Up and left point back to the button itself, so focus cannot leave the screen's
            // top-left corner.
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusUpId = R.id.btnAuxBack
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusLeftId = R.id.btnAuxBack
            if (findViewById<RelativeLayout>(R.id.containerInfo).visibility == View.VISIBLE) findViewById<ImageButton>(R.id.btnAuxBack).nextFocusDownId = R.id.containerInfo
            else findViewById<ImageButton>(R.id.btnAuxBack).nextFocusDownId = R.id.btnArrowLeft
        } else {
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusUpId = R.id.btnAuxBack
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusLeftId = R.id.btnAuxBack
            // In single-URL mode focus moves from the back button to the player's rewind control.
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusRightId = R.id.exo_rew
            findViewById<ImageButton>(R.id.btnAuxBack).nextFocusDownId = R.id.exo_rew
        }

        findViewById<ImageButton>(R.id.btnArrowLeft).isFocusable = true
        findViewById<ImageButton>(R.id.btnArrowLeft).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(R.id.btnArrowLeft).nextFocusUpId = R.id.btnAuxBack
        findViewById<ImageButton>(R.id.btnArrowLeft).nextFocusRightId = R.id.btnArrowRight

        findViewById<ImageButton>(R.id.btnArrowRight).isFocusable = true
        findViewById<ImageButton>(R.id.btnArrowRight).nextFocusUpId = R.id.btnSettings
        findViewById<ImageButton>(R.id.btnArrowRight).nextFocusRightId = R.id.btnArrowRight
        findViewById<ImageButton>(R.id.btnArrowRight).nextFocusLeftId = R.id.btnArrowLeft

        findViewById<ImageButton>(R.id.btnArrowLeft).nextFocusDownId = R.id.listContent
        findViewById<ImageButton>(R.id.btnArrowRight).nextFocusDownId = R.id.listContent

        findViewById<ImageButton>(R.id.btnArrowLeft).onFocusChangeListener = arrowLeftFocusListener
        findViewById<ImageButton>(R.id.btnArrowRight).onFocusChangeListener = arrowRightFocusListener

        if (isLive) {
            // The description box can take focus for reading, and FocusAnimator marks its focused
            // state.
            findViewById<TextView>(R.id.contentDescLiveTv).isFocusable = true
            findViewById<RecyclerView>(R.id.listContent).nextFocusLeftId = R.id.contentDescLiveTv
            findViewById<TextView>(R.id.contentDescLiveTv).onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, focused: Boolean) {
                    FocusAnimator.animateFocus(findViewById<TextView>(R.id.contentDescLiveTv), focused)
                }
            }
        } else if (isVod) {
            findViewById<TextView>(R.id.contentDesc).isFocusable = true
            findViewById<RecyclerView>(R.id.listContent).nextFocusLeftId = R.id.contentDesc
            findViewById<TextView>(R.id.contentDesc).onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, focused: Boolean) {
                    FocusAnimator.animateFocus(findViewById<TextView>(R.id.contentDesc), focused)
                }
            }
        }
        findViewById<RecyclerView>(R.id.listContent).isFocusable = true
        findViewById<RelativeLayout>(R.id.containerInfo).nextFocusUpId = R.id.btnAuxBack
        // Left and down point back to the info box so it only releases focus upward or to the
        // right.
        findViewById<RelativeLayout>(R.id.containerInfo).nextFocusLeftId = R.id.containerInfo
        findViewById<RelativeLayout>(R.id.containerInfo).nextFocusRightId = R.id.listContent
        findViewById<RelativeLayout>(R.id.containerInfo).nextFocusDownId = R.id.containerInfo
    }

    private fun attachInfoToLine() {
        (findViewById<RelativeLayout>(R.id.containerInfo).layoutParams as ConstraintLayout.LayoutParams).endToStart = R.id.linepadding2
        findViewById<RelativeLayout>(R.id.containerInfo).requestLayout()
    }

    private fun detachInfoFromLine() {
        (findViewById<RelativeLayout>(R.id.containerInfo).layoutParams as ConstraintLayout.LayoutParams).endToStart = R.id.listContent
        findViewById<RelativeLayout>(R.id.containerInfo).requestLayout()
    }

    private fun saveLastSelection() {
        // Only a live selection with both indices non-negative is stored; onCreate reads it back
        // as lastValues when "clean" is set.
        if (isLive && listHeaderChange.selectedIndex > -1 && contentAdapter.getSelectedPosition() > -1) {
            PreferenceHelper.saveLastValues(this, listHeaderChange.selectedIndex, contentAdapter.getSelectedPosition())
        }
    }

    private fun exitToPreview() {
        // Coming from the TV preview, the player reopens the preview in live mode with the current
        // content format and closes itself instead of going back.
        if (fromTvPreview) {
            startActivity(Intent(this, PreviewTVActivity::class.java).apply {
                putExtra("contentFormat", StreamUrlBuilder.getContentFormat(this@ActivityPlayer))
                putExtra("what", "live")
            })
            finish()
        } else {
            onBackPressed()
        }
    }

    private fun setupContentScroll() {
        // When wrap-around is turned on, moving focus past the last item jumps back to the first
        // item and scrolls to the top.
        if (ListScrollHelper.isScrollWrapDisabled(this)) return
        contentAdapter.setFocusHandler(object : FocusableViewHolder.FilterOption {
            override fun onFocused(index: Int) {
                if (ListScrollHelper.isPastEnd(findViewById<RecyclerView>(R.id.listContent), index)) {
                    contentAdapter.selectFirst()
                    findViewById<RecyclerView>(R.id.listContent).smoothScrollToPosition(0)
                }
            }
        })
    }

    override fun notifyContentChanged(playerContent: PlayerContent) {
        super.notifyContentChanged(playerContent)
        // vodLoader only exists in VOD mode, so for live content this call does nothing.
        if (!isSerie) updateVodInfo(playerContent)
    }

    override fun hideContentInfo() {
        findViewById<RelativeLayout>(R.id.containerInfo).visibility = View.GONE
    }

    private val arrowLeftFocusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, focused: Boolean) {
        }
    }

    private val arrowRightFocusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, focused: Boolean) {
        }
    }
}
