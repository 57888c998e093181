/*
 * Base screen for playback: onCreate picks ExoPlayer or VLC from a saved preference, sets up a
 * PlayerView and a PlayerChannelAdapter over the database, and loads live or movie categories.
 * Adapter and header callbacks route choices into playback. In channel mode a choice passes a lock
 * check and may need an unlock dialog before playChannel runs; otherwise the info panel is updated
 * and the stream is played directly. The content kind is read from playerView.contentType on every
 * access, and subclasses supply the three info-panel hooks. The lifecycle callbacks pause, resume
 * and release the player view.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v3api.adapter.ContentListener
import com.zallerio.blackuhdpro.v3api.adapter.PlayerChannelAdapter
import com.zallerio.blackuhdpro.v3api.adapter.PlayerContent
import com.zallerio.blackuhdpro.v3api.c.ChannelBlockedDialog
import com.zallerio.blackuhdpro.v3api.header.HeaderChange
import com.zallerio.blackuhdpro.v3api.header.PlayerView
import com.zallerio.blackuhdpro.v3api.player.ChannelFilter
import com.br.cstecp2p.R

/**
 * mLayout is the content view that each subclass passes in.
 */
@SuppressLint("Registered")
abstract class BasePlayerActivity(private val mLayout: Int) : AppCompatActivity(), ContentListener, PlayerChannelAdapter.PlayerContentFocusListener, HeaderChange.HeaderChangeListener {

    /**
     * Created in onCreate only when not already set, so a subclass may assign its own before
     * calling super.onCreate.
     */
    lateinit var dbHandler: DbHandler

    companion object {
        private const val EPG_FRAGMENT_TAG = "epgFragment"

        /**
         * These are the values held in player and handed to playerView.playerType.
         */
        private const val EXO_PLAYER = 0
        private const val VLC_PLAYER = 1
    }

    private var player = 0

    lateinit var contentAdapter: PlayerChannelAdapter
    lateinit var listCategoriesChannels: ArrayList<Category>
    lateinit var listCategoriesVod: List<Category>
    lateinit var listHeaderChange: HeaderChange

    var playerView = PlayerView()

    /**
     * Stream id last started by playChannel; onPlayerContentSelectedAgain compares it to choose
     * between switching channel and replaying.
     */
    var lastStreamIdPlaying = "no_stream_id"

    private fun isVlcPlayer(): Boolean {
        return player == VLC_PLAYER
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mLayout)

        val sharedPreferences: SharedPreferences = getSharedPreferences("selectedPlayer", Context.MODE_PRIVATE)
        // With no saved preference the VLC string is the default; any stored value other than that
        // string selects ExoPlayer.
        val selectedPlayer = sharedPreferences.getString("selectedPlayer", getString(R.string.vlc_player))
        player = if (selectedPlayer == getString(R.string.vlc_player)) VLC_PLAYER else EXO_PLAYER

        if (!::dbHandler.isInitialized) {
            dbHandler = DbHandler(this)
        }

        playerView.attach(this)
        // Channel mode is fixed from the content type the view holds at this point.
        playerView.isChannelMode = isLive
        playerView.setContainer(findViewById<FrameLayout>(ViewIds.containerLayoutPlayerLive))

        // Container and player type are set before initPlayer() and play() run.
        playerView.playerType = if (isVlcPlayer()) VLC_PLAYER else EXO_PLAYER

        playerView.initPlayer()
        playerView.play()

        contentAdapter = PlayerChannelAdapter(this, this, dbHandler)

        val listContent = findViewById<RecyclerView>(ViewIds.listContent)
        listContent.adapter = contentAdapter

        // The header is optional. Any exception while building it leaves listHeaderChange
        // uninitialized and without a listener.
        try {
            val cTitle: TextView = findViewById(ViewIds.cTitle)
            val btnArrowLeft: ImageButton = findViewById(ViewIds.btnArrowLeft)
            val btnArrowRight: ImageButton = findViewById(ViewIds.btnArrowRight)
            listHeaderChange = HeaderChange(cTitle, btnArrowLeft, btnArrowRight)
            listHeaderChange.setListener(this@BasePlayerActivity)
        } catch (ignore: Exception) {
        }

        // Series content loads no category list. The lock check in onPlayerItemSelectedChannel
        // reads listCategoriesChannels, which is only filled here for live.
        if (isLive) {
            listCategoriesChannels = dbHandler.getCategories(true)
        } else if (isVod) {
            listCategoriesVod = dbHandler.getLockingVODCategories(true)
        }
    }

    /**
     * Nothing happens until the view has a content url. Channel mode goes through the lock check;
     * otherwise the info panel is updated first, then the stream is switched and played.
     */
    override fun onPlayerContentSelected(position: Int, playerContent: PlayerContent) {
        if (playerView.contentUrl == null) return

        if (playerView.isChannelMode) {
            onPlayerItemSelectedChannel(playerContent)
        } else {
            updateContent(playerContent)
            playerView.contentUrl = playerContent.streamId
            // A movie or an episode plays in its own container extension; live keeps the account's
            // format. The content type stays as it is.
            if (!isLive) {
                playerView.contentFormat = playerContent.containerExtension
            }
            playerView.play()
        }
    }

    /**
     * In channel mode, a stream other than the last one played switches channel. Outside it, a
     * stream other than the current url is played anew. Only a match falls through to replay().
     */
    override fun onPlayerContentSelectedAgain(position: Int, playerContent: PlayerContent) {
        if (playerView.isChannelMode) {
            if (lastStreamIdPlaying != playerContent.streamId) {
                onPlayerItemSelectedChannel(playerContent)
                return
            }
        } else if (playerView.contentUrl != playerContent.streamId) {
            // A row marked selected without playing (another category or season) plays it.
            onPlayerContentSelected(position, playerContent)
            return
        }
        playerView.replay()
    }

    /**
     * A null channel skips the check and plays at once.
     */
    private fun onPlayerItemSelectedChannel(playerContent: PlayerContent) {
        val channel = playerContent.channel
        // A channel in a locked category is only played after the dialog unlocks it
        val shouldShowDialog = channel != null && ChannelFilter.isBlocked(channel, listCategoriesChannels)
        if (shouldShowDialog) {
            val dialogClass = ChannelBlockedDialog()
            // Only onUnlocked starts playback, so closing the dialog without unlocking plays
            // nothing.
            dialogClass.listener = object : ChannelBlockedDialog.OnChannelBlockedListener {
                override fun onUnlocked() {
                    playChannel(playerContent)
                }
            }
            dialogClass.show(supportFragmentManager, ChannelBlockedDialog::class.java.simpleName)
            return
        }
        playChannel(playerContent)
    }

    /**
     * The player is paused before super, and in onDestroy it is released before super.
     */
    override fun onPause() {
        playerView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        playerView.resume()
    }

    override fun onDestroy() {
        playerView.release()
        super.onDestroy()
    }

    /**
     * Empty by default; onHeaderTitleChange calls it with the row of the stream now playing.
     */
    open fun notifyContentChanged(playerContent: PlayerContent) {
    }

    /**
     * A content type other than the three known ones updates nothing.
     */
    private fun updateContent(playerContent: PlayerContent) {
        if (isLive) {
            updateChannelInfo(playerContent)
        } else if (isVod) {
            updateVodInfo(playerContent)
        } else if (isSerie) {
            updateSeriesInfo(playerContent)
        }
    }

    abstract fun updateChannelInfo(playerContent: PlayerContent)

    abstract fun updateVodInfo(playerContent: PlayerContent)

    abstract fun updateSeriesInfo(playerContent: PlayerContent)

    /**
     * Focus only refreshes the info panel and never starts playback.
     */
    override fun onPlayerContentFocus(playerContent: PlayerContent) {
        if (playerView.contentUrl == null) return

        updateContent(playerContent)
    }

    /**
     * For movies and series, a header change keeps the playing stream marked. If it sits at index
     * 3 of the new list, row 3 is selected, reported and scrolled to. If it is absent, or no url
     * is set, the list scrolls to the top.
     */
    override fun onHeaderTitleChange(position: Int) {
        if (isVod || isSerie) {
            val streamId = playerView.contentUrl
            val index = streamId?.let { contentAdapter.indexOfStream(it) }
            if (index != null) {
                contentAdapter.setSelectedPosition(index)
                notifyContentChanged(contentAdapter.getContent(index))
                findViewById<RecyclerView>(ViewIds.listContent).scrollToPosition(index)
            } else {
                findViewById<RecyclerView>(ViewIds.listContent).scrollToPosition(0)
            }
        }
    }

    /**
     * lastStreamIdPlaying is recorded before play(), so a later reselect of the same row replays.
     */
    private fun playChannel(playerContent: PlayerContent) {
        updateContent(playerContent)

        playerView.contentUrl = playerContent.streamId
        if (!isLive) {
            playerView.contentFormat = playerContent.containerExtension
        }
        lastStreamIdPlaying = playerContent.streamId
        playerView.play()
    }

    /**
     * Computed on each access from playerView.contentType, so these flags follow any change to it.
     */
    val isLive: Boolean
        get() = playerView.contentType == "live"
    val isVod: Boolean
        get() = playerView.contentType == "movie"
    val isSerie: Boolean
        get() = playerView.contentType == "series"
}
