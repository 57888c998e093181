/*
 * Shows one detail screen for either a series or a movie. onCreate picks the mode from the "what"
 * extra and starts a SeriesLoader or a MovieLoader, and that loader's callback fills the views,
 * wires the season list and sets the D-pad focus order. Play requests go to playEpisode or
 * playMovie. Each first offers a StreamUrlBuilder URL to PlayerLauncher.playInMxPlayer and falls
 * back to ActivityPlayer. The favourite flag is read in onCreate, flipped by onAddFavClick and
 * compared with its starting value in onBackPressed to decide whether the caller gets a refresh
 * result. The TopBar clock follows resume, pause and destroy.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.adapter.SeasonEpisodeAdapter
import com.zallerio.blackuhdpro.v3api.content.Episode
import com.zallerio.blackuhdpro.v3api.content.MovieDetail
import com.zallerio.blackuhdpro.v3api.content.MovieInfo
import com.zallerio.blackuhdpro.v3api.content.MovieLoader
import com.zallerio.blackuhdpro.v3api.content.Season
import com.zallerio.blackuhdpro.v3api.content.SeriesDetail
import com.zallerio.blackuhdpro.v3api.content.SeriesInfo
import com.zallerio.blackuhdpro.v3api.content.SeriesLoader
import com.zallerio.blackuhdpro.v3api.content.StreamInfo
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.player.PlayerLauncher
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import com.br.cstecp2p.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.wang.avi.AVLoadingIndicatorView

/**
 * Implements both loader callbacks, but onCreate creates only one loader per instance, so only the
 * matching callback is expected to arrive.
 */
class SeriesItemActivity : AppCompatActivity(), SeriesLoader.SeriesLoadCallback, MovieLoader.MovieLoadCallback {

    /**
     * Set only in series mode and kept so onDestroy can cancel it.
     */
    private var seriesLoader: SeriesLoader? = null
    /**
     * Read by onTrailerClick through safe calls, so it may still be null when the trailer button
     * is pressed.
     */
    private var seriesDetail: SeriesDetail? = null
    /**
     * Assigned only in bindSeriesDetail, which runs only when the loaded detail has a non-null
     * seriesInfo.
     */
    private lateinit var seriesInfo: SeriesInfo
    /**
     * Seasons in list order. The expandable list's group position indexes into this list.
     */
    private var headers: List<Season> = emptyList()
    /**
     * Episode lists keyed by seasonNumber. playEpisode treats an empty map as "no episodes".
     */
    private var episodes: HashMap<Int, List<Episode>> = HashMap()

    private var movieLoader: MovieLoader? = null
    /**
     * Left uninitialized when movieInfo is missing, which is why onTrailerClick checks
     * isInitialized first.
     */
    private lateinit var movie: MovieInfo
    /**
     * Stays null until bindMovieDetail runs, and playMovie reports the movie unavailable while it
     * is null.
     */
    private var streamInfo: StreamInfo? = null

    private lateinit var logoView: TopBar
    private var isSeries = false
    /**
     * Taken from the "seriesId" extra through toString(), so a missing extra becomes the text
     * "null" instead of a null value.
     */
    private lateinit var contentId: String
    private lateinit var contentTarget: String
    /**
     * A category position passed to the player. onCreate resolves negative extras into a list
     * position.
     */
    private var selectedSeason = 0
    /**
     * Favourite state at start, compared with isFav on back to tell whether anything changed.
     */
    private var initialFav = false
    private var isFav = false
    /**
     * Row id in whichever favourites database applies, -1 when the extra is absent.
     */
    private var uniqueId = 0
    private lateinit var vodDb: DbHandler
    private lateinit var serieDb: SeriesDatabase

    /**
     * Plays only when streamId and format are both present. A missing streamInfo or either field
     * falls through to the unavailable toast.
     */
    private fun playMovie() {
        val info = streamInfo
        if (info != null) {
            val streamId = info.streamId
            val format = info.format
            if (streamId != null && format != null) {
                // Only the external player gets the built URL. The built-in player receives the
                // stream id and format. For a movie, the category position goes under
                // "selectedCatSeason".
                val url = StreamUrlBuilder.build(this, streamId, "movie", format)

                // The built-in player is only started when the stream was not handed off
                if (!PlayerLauncher.playInMxPlayer(this, url)) {
                    val intent = Intent(this, ActivityPlayer::class.java)
                    intent.putExtra("contentUrl", streamId)
                    intent.putExtra("what", "movie")
                    intent.putExtra("contentFormat", format)
                    intent.putExtra("selectedCatSeason", selectedSeason)
                    startActivity(intent)
                }
                // Returns early so the unavailable toast below is shown only when no player was
                // reached.
                return
            }
        }
        showMovieUnavailable()
    }

    /**
     * Both guards show the same toast: an empty episode map or an empty season list means nothing
     * can be resolved.
     */
    private fun playEpisode(seasonIndex: Int, episodeIndex: Int) {
        if (!this.episodes.isEmpty()) {
            if (this.headers.isEmpty()) {
                Toast.makeText(this, "There's no episodes!", Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            Toast.makeText(this, "There's no episodes!", Toast.LENGTH_SHORT).show()
            return
        }
        // Episodes are keyed by the season's seasonNumber, not by its position. The list position is
        // first mapped through headers.
        val seasonEpisodes = this.episodes[this.headers[seasonIndex].seasonNumber]
        // episodeIndex is bounds-checked against that season's list. A season with no entry in the
        // map also counts as unavailable.
        if (seasonEpisodes != null && episodeIndex < seasonEpisodes.size) {
            val episode = seasonEpisodes[episodeIndex]
            val url = StreamUrlBuilder.build(this, episode.id!!, "series", episode.containerExtension!!)
            if (!PlayerLauncher.playInMxPlayer(this, url)) {
                val intent = Intent(this, ActivityPlayer::class.java)
                intent.putExtra("contentUrl", episode.id)
                intent.putExtra("what", "series")
                intent.putExtra("contentFormat", episode.containerExtension)
                // For episodes this extra carries the season's list position, where playMovie puts
                // the category position.
                intent.putExtra("selectedCatSeason", seasonIndex)
                // The player also gets the series id so it can tell which series the episode
                // belongs to.
                intent.putExtra("seriesId", this.contentId)
                startActivity(intent)
            }
        } else {
            this.showEpisodeUnavailable(seasonIndex, episodeIndex)
        }
    }

    private fun showMovieUnavailable() {
        Toast.makeText(this, "This movie is not available.", Toast.LENGTH_SHORT).show()
    }

    private fun showEpisodeUnavailable(seasonIndex: Int, episodeIndex: Int) {
        // The (0, 0) message matches onPlayClick, which always asks for the first episode of the
        // first season.
        Toast.makeText(this, if (seasonIndex == 0 && episodeIndex == 0) "The first episode it's not available." else "This episode is not available.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Called only from onSeriesLoaded after it checked seriesInfo, so the non-null assertion below
     * holds for that path.
     */
    private fun bindSeriesDetail(detail: SeriesDetail) {
        seriesDetail = detail
        this.seriesInfo = detail.seriesInfo!!
        val map = detail.episodes
        this.headers = detail.seasons ?: emptyList()
        // Both listener methods return false, which lets Glide still set the result on the
        // ImageView. They only swap the spinner for the image or for the error text.
        Glide.with(this).load(this.seriesInfo.image).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(drawable: Drawable?, model: Any?, target: Target<Drawable>?, source: DataSource?, isFirstResource: Boolean): Boolean {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<ImageView>(ViewIds.image).visibility = View.VISIBLE
                return false
            }
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<TextView>(ViewIds.errorImage).visibility = View.VISIBLE
                return false
            }
        }).into(findViewById<ImageView>(ViewIds.image))

        // Each text field is written only when its value is non-null, so missing values keep
        // whatever the layout already shows.
        if (this.seriesInfo.title != null) {
            findViewById<TextView>(ViewIds.textTitle).text = this.seriesInfo.title
        }
        if (this.seriesInfo.directedBy != null) {
            findViewById<TextView>(ViewIds.textDirectedBy).text = this.seriesInfo.directedBy
        }
        if (this.seriesInfo.genre != null) {
            findViewById<TextView>(ViewIds.textGenre).text = this.seriesInfo.genre
        }
        if (this.seriesInfo.cast != null) {
            findViewById<TextView>(ViewIds.textCast).text = this.seriesInfo.cast
        }
        if (this.seriesInfo.releaseDate != null) {
            findViewById<TextView>(ViewIds.textReleaseDate).text = this.seriesInfo.releaseDate
        }
        val rating = this.seriesInfo.rating
        if (rating != null) {
            findViewById<RatingBar>(ViewIds.ratingBar).rating = rating
        }
        if (this.seriesInfo.description != null) {
            findViewById<TextView>(ViewIds.textDesc).text = this.seriesInfo.description
        }
        // The trailer button is hidden only when no trailer is known. onTrailerClick checks again
        // in case it stays reachable.
        if (this.seriesInfo.trailer == null) {
            findViewById<RelativeLayout>(ViewIds.layoutBtnTrailer).visibility = View.GONE
        }
        // Without an episode map, episodes stays empty. Play is hidden, and the season list is
        // wired only when the map exists.
        if (map == null) {
            findViewById<RelativeLayout>(ViewIds.layoutBtnPlay).visibility = View.INVISIBLE
        } else {
            this.episodes = map
        }
    }

    /**
     * Mirrors bindSeriesDetail for movies and also keeps streamInfo, which playMovie needs. Called
     * only when movieInfo is non-null.
     */
    private fun bindMovieDetail(detail: MovieDetail) {
        this.movie = detail.movieInfo!!
        this.streamInfo = detail.streamInfo
        Glide.with(this).load(this.movie.image).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(drawable: Drawable?, model: Any?, target: Target<Drawable>?, source: DataSource?, isFirstResource: Boolean): Boolean {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<ImageView>(ViewIds.image).visibility = View.VISIBLE
                return false
            }
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<TextView>(ViewIds.errorImage).visibility = View.VISIBLE
                return false
            }
        }).into(findViewById<ImageView>(ViewIds.image))

        if (this.movie.title != null) {
            findViewById<TextView>(ViewIds.textTitle).text = this.movie.title
        }
        if (this.movie.directedBy != null) {
            findViewById<TextView>(ViewIds.textDirectedBy).text = this.movie.directedBy
        }
        if (this.movie.genre != null) {
            findViewById<TextView>(ViewIds.textGenre).text = this.movie.genre
        }
        if (this.movie.cast != null) {
            findViewById<TextView>(ViewIds.textCast).text = this.movie.cast
        }
        if (this.movie.releaseDate != null) {
            findViewById<TextView>(ViewIds.textReleaseDate).text = this.movie.releaseDate
        }
        val rating = this.movie.rating
        if (rating != null) {
            findViewById<RatingBar>(ViewIds.ratingBar).rating = rating
        }
        if (this.movie.description != null) {
            findViewById<TextView>(ViewIds.textDesc).text = this.movie.description
        }
        if (this.movie.trailer == null) {
            findViewById<RelativeLayout>(ViewIds.layoutBtnTrailer).visibility = View.GONE
        }
    }

    /**
     * Marks a view selected while it has focus, so selector backgrounds can show focus on views
     * that do not show it by themselves. A single shared instance serves every user.
     */
    private class FocusChangeListener : View.OnFocusChangeListener {

        companion object {
            val instance = FocusChangeListener()
        }

        override fun onFocusChange(view: View, hasFocus: Boolean) {
            view.isSelected = hasFocus
        }
    }

    /**
     * Branches on the season list's visibility, so it must run after the load callbacks have shown
     * or hidden that list. Both callbacks call it last. With the list visible, Back moves down
     * into the list and the description scrolls left into it. Otherwise Back leads to Play.
     */
    private fun setupFocusOrder() {
        val backButton = findViewById<ImageButton>(ViewIds.btnAuxBack)
        backButton.nextFocusLeftId = R.id.btnAuxBack
        backButton.nextFocusUpId = R.id.btnAuxBack
        backButton.nextFocusRightId = R.id.btnSettings
        if (findViewById<ExpandableListView>(ViewIds.listSeasons).visibility == View.VISIBLE) {
            backButton.nextFocusDownId = R.id.listSeasons
            findViewById<ScrollView>(ViewIds.scrollDescInfo).nextFocusLeftId = R.id.listSeasons
            findViewById<ExpandableListView>(ViewIds.listSeasons).nextFocusUpId = R.id.btnAuxBack
        } else {
            backButton.nextFocusDownId = R.id.layoutBtnPlay
            findViewById<ScrollView>(ViewIds.scrollDescInfo).nextFocusLeftId = R.id.btnAuxBack
        }
        val settingsButton = findViewById<ImageButton>(ViewIds.btnSettings)
        settingsButton.nextFocusUpId = R.id.btnSettings
        settingsButton.nextFocusRightId = R.id.btnSettings
        settingsButton.nextFocusDownId = R.id.layoutBtnAddFav
        settingsButton.nextFocusLeftId = R.id.btnAuxBack

        findViewById<RelativeLayout>(ViewIds.layoutBtnPlay).nextFocusUpId = R.id.btnAuxBack
        findViewById<RelativeLayout>(ViewIds.layoutBtnPlay).nextFocusLeftId = R.id.btnAuxBack
        findViewById<RelativeLayout>(ViewIds.layoutBtnAddFav).nextFocusUpId = R.id.btnSettings
        findViewById<RelativeLayout>(ViewIds.layoutBtnAddFav).nextFocusRightId = R.id.btnSettings
        findViewById<RelativeLayout>(ViewIds.layoutBtnBack).nextFocusLeftId = R.id.btnAuxBack
        // The description ScrollView gets the selection-on-focus listener so its focused state can
        // be styled.
        findViewById<ScrollView>(ViewIds.scrollDescInfo).onFocusChangeListener = FocusChangeListener.instance
        findViewById<RelativeLayout>(ViewIds.layoutBtnTrailer).nextFocusRightId = R.id.btnSettings
        // Run here so the favourite label matches the isFav read in onCreate once the screen is
        // shown.
        this.updateFavButton()
    }

    /**
     * Sets both the label and the background from isFav, so it can be called again after every
     * toggle.
     */
    private fun updateFavButton() {
        val textView = findViewById<TextView>(ViewIds.buttonFav)
        val relativeLayout = findViewById<RelativeLayout>(ViewIds.layoutBtnAddFav)
        if (this.isFav) {
            textView.text = "DELETE FAVOURITE"
            relativeLayout.setBackgroundResource(R.drawable.v3_action_button_gold_selector)
        } else {
            textView.text = "ADD FAVOURITE"
            relativeLayout.setBackgroundResource(R.drawable.v3_action_button_background)
        }
    }

    /**
     * A null detail leaves the loading spinner and hidden content as they are, but focus is still
     * set up.
     */
    override fun onSeriesLoaded(detail: SeriesDetail?) {
        if (detail != null) {
            findViewById<AVLoadingIndicatorView>(ViewIds.progressCont).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.contMain).visibility = View.VISIBLE
            if (detail.seriesInfo == null) {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<TextView>(ViewIds.errorImage).visibility = View.VISIBLE
            } else {
                bindSeriesDetail(detail)
            }

            // Seasons and episodes are checked on detail directly, so the list and the episodes
            // that playEpisode reads are set even when seriesInfo was missing and nothing was bound.
            val seasons = detail.seasons
            val episodes = detail.episodes
            if (seasons != null && episodes != null) {
                this.headers = seasons
                this.episodes = episodes
                // The adapter gets the detail's own season list and episode map, the same ones
                // stored above, so click positions line up with headers.
                val adapter = SeasonEpisodeAdapter(this@SeriesItemActivity, seasons, episodes)
                findViewById<ExpandableListView>(ViewIds.listSeasons).setAdapter(adapter)
                findViewById<ExpandableListView>(ViewIds.listSeasons).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
                    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                        playEpisode(groupPosition, childPosition)
                        // Returning true reports the child click as handled.
                        return true
                    }
                })
                // Opens the first season. Any exception is swallowed so setupFocusOrder below
                // still runs.
                try {
                    findViewById<ExpandableListView>(ViewIds.listSeasons).expandGroup(0)
                } catch (ignore: Exception) {
                }
            } else {
                // Without both seasons and episodes the list is hidden, which sends
                // setupFocusOrder down its Play branch.
                findViewById<ExpandableListView>(ViewIds.listSeasons).visibility = View.GONE
            }
        }
        this.setupFocusOrder()
    }

    /**
     * Same loading flow as onSeriesLoaded without a season list.
     */
    override fun onMovieLoaded(detail: MovieDetail?) {
        if (detail != null) {
            findViewById<AVLoadingIndicatorView>(ViewIds.progressCont).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.contMain).visibility = View.VISIBLE
            if (detail.movieInfo == null) {
                findViewById<AVLoadingIndicatorView>(ViewIds.progressImage).visibility = View.GONE
                findViewById<TextView>(ViewIds.errorImage).visibility = View.VISIBLE
            } else {
                bindMovieDetail(detail)
            }
        }
        // Hidden for every movie result, including a null detail, so focus always follows the
        // non-list layout.
        findViewById<ExpandableListView>(ViewIds.listSeasons).visibility = View.GONE
        this.setupFocusOrder()
    }

    /**
     * The button is disabled during the database write to block repeated presses. isFav flips, and
     * the label changes, only when setFavourite reports success.
     */
    fun onAddFavClick(view: View) {
        findViewById<RelativeLayout>(ViewIds.layoutBtnAddFav).isEnabled = false
        findViewById<TextView>(ViewIds.buttonFav).isEnabled = false
        // The database is chosen by isSeries here, while onCreate chose by whether "what" equals
        // "vod".
        if (this.isSeries) {
            if (this.serieDb.setFavourite(this.uniqueId, !this.isFav)) {
                this.isFav = !this.isFav
                this.updateFavButton()
            }
        } else {
            if (this.vodDb.setFavourite(this.uniqueId, !this.isFav)) {
                this.isFav = !this.isFav
                this.updateFavButton()
            }
        }
        findViewById<TextView>(ViewIds.buttonFav).isEnabled = true
        findViewById<RelativeLayout>(ViewIds.layoutBtnAddFav).isEnabled = true
    }

    fun onBackClick(view: View) {
        this.onBackPressed()
    }

    /**
     * A result is sent only when the favourite state differs from the start. For example, starting
     * false and toggling twice ends equal, so a plain back with no result follows.
     */
    override fun onBackPressed() {
        if (this.isFav != this.initialFav) {
            val intent = Intent()
            // Tells the caller which way the state went: "add" when it is now a favourite,
            // otherwise "delete".
            intent.putExtra("action", if (this.isFav) "add" else "delete")
            intent.putExtra("refreshIsNeeded", true)
            this.setResult(Activity.RESULT_OK, intent)
            this.finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The favourite state is read before the layout is inflated. The views are touched only after
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.contentTarget = intent.getStringExtra("what")
        this.contentId = intent.getStringExtra("seriesId").toString()
        this.vodDb = DbHandler(this)
        this.serieDb = SeriesDatabase(this)
        this.uniqueId = intent.getIntExtra("uniqueId", -1)
        // -1 from a missing uniqueId is passed through to isFavourite unchanged.
        this.isFav = if (this.contentTarget == "vod") this.vodDb.isFavourite(this.uniqueId) else this.serieDb.isFavourite(this.uniqueId)
        this.initialFav = this.isFav
        this.setContentView(R.layout.v3_activity_serie_item)
        // VOD places the info block between lineV1 and lineV2. Other targets run it from lineList
        // to the parent's end, beside the season list.
        if (this.contentTarget == "vod") {
            val params = findViewById<ConstraintLayout>(ViewIds.constraintInfo).layoutParams as ConstraintLayout.LayoutParams
            params.startToEnd = R.id.lineV1
            params.endToStart = R.id.lineV2
        } else {
            val params = findViewById<ConstraintLayout>(ViewIds.constraintInfo).layoutParams as ConstraintLayout.LayoutParams
            params.endToEnd = ConstraintSet.PARENT_ID
            params.startToEnd = R.id.lineList
        }
        // Needed because the layout params were changed in place after inflation.
        findViewById<ConstraintLayout>(ViewIds.constraintInfo).requestLayout()
        this.selectedSeason = intent.getIntExtra("selectedCatSeason", 0)
        // A negative value means the position has to be looked up from the category id
        if (this.selectedSeason < 0) {
            val catId = intent.getStringExtra("catId")
            // -1 searches the series categories. Any other negative value searches the VOD
            // categories. For example, -2 with catId matching the third VOD category gives 2. With
            // no match, selectedSeason stays negative.
            val categories = if (this.selectedSeason == -1) this.serieDb.getCategories(true) else this.vodDb.getCategories(true)
            for (index in categories.indices) {
                if (categories[index].liveStreamCategoryID == catId) {
                    this.selectedSeason = index
                    break
                }
            }
        }
        // Series mode depends only on "what" being "anyList". Every other value, "vod" included,
        // loads a movie.
        this.isSeries = intent.getStringExtra("what") == "anyList"
        if (this.isSeries) {
            this.seriesLoader = SeriesLoader(this, this.contentId, this)
        } else {
            this.movieLoader = MovieLoader(this, this.contentId, this)
        }
        // Created after setContentView so it can find its views. The lifecycle methods below drive
        // its clock.
        this.logoView = TopBar(this)
    }

    /**
     * Cancels whichever loader exists before the views go away. The clock is released here, not
     * just stopped.
     */
    override fun onDestroy() {
        seriesLoader?.cancel()
        movieLoader?.cancel()
        this.logoView.releaseClock()
        super.onDestroy()
    }

    /**
     * Stops the clock while the screen is not visible. onResume restarts it.
     */
    override fun onPause() {
        this.logoView.stopClock()
        super.onPause()
    }

    /**
     * For a series this always plays the first episode of the first season, whatever
     * selectedSeason holds.
     */
    fun onPlayClick(view: View) {
        if (this.isSeries) {
            this.playEpisode(0, 0)
        } else {
            this.playMovie()
        }
    }

    override fun onResume() {
        super.onResume()
        this.logoView.startClock()
        // Gives Play the first focus each time the screen returns.
        findViewById<RelativeLayout>(ViewIds.layoutBtnPlay).requestFocus()
    }

    /**
     * Opens the trailer with an ACTION_VIEW intent on its URI.
     */
    fun onTrailerClick(view: View) {
        // Without a loaded info object nothing was bound, and the trailer counts as missing.
        val trailer: String? = if (this.isSeries) this.seriesDetail?.seriesInfo?.trailer else if (::movie.isInitialized) this.movie.trailer else null
        if (trailer == null) {
            Toast.makeText(this, "Trailer not available.", Toast.LENGTH_SHORT).show()
        } else {
            try {
                // Any failure to start the viewer, such as no app handling the URI, ends in the
                // toast below.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailer)))
            } catch (ignore: Exception) {
                Toast.makeText(this, "Ups, it seems YouTube it's not installed on your TV.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
