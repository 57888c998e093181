/*
 * Shows a grid of movies or series for one category, chosen by the "categoryId" extra, and opens
 * SeriesItemActivity for a clicked item. onCreate picks the data source and adapter: favourite
 * movies, favourite series or all series for the three fixed ids, and otherwise category movies
 * when "action" is 0 or category series when it is not. Clicks come back through the adapter
 * listener callbacks, which save the clicked position and focused view before starting the detail
 * screen with request code 100. onActivityResult may then drop that item from a favourites grid. A
 * sticky refresh flag is returned to the caller on back.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.adapter.ContentActionListener
import com.zallerio.blackuhdpro.v3api.adapter.ContentChangeListener
import com.zallerio.blackuhdpro.v3api.adapter.SeriesAdapter
import com.zallerio.blackuhdpro.v3api.adapter.VodAdapter
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.player.GridColumnCalculator
import com.zallerio.blackuhdpro.v3api.player.scroll.ListScrollHelper
import com.zallerio.blackuhdpro.v3api.player.scroll.FocusableViewHolder
import com.br.cstecp2p.R

/**
 * Serves as its own ContentActionListener and ContentChangeListener, so the adapters built in
 * onCreate call back into this activity.
 */
class VodSeriesMoreActivity : AppCompatActivity(), ContentActionListener, ContentChangeListener {

    /**
     * onCreate sets only one of the two adapters, matching the category. The other stays null, and
     * later code uses !! on the one its category implies.
     */
    private var adapterVod: VodAdapter? = null
    private var adapterSeries: SeriesAdapter? = null
    /**
     * Set only for favourite movies or a plain movie category; seriesDb is set in the other cases.
     */
    private var vodDb: DbHandler? = null
    private var seriesDb: SeriesDatabase? = null
    private lateinit var categoryId: String
    private var action: Int = 0

    private lateinit var logoView: TopBar
    /**
     * Once any result sets this to true, nothing here sets it back to false.
     */
    private var refreshIsNeeded = false
    private var uniqueId = -1
    /**
     * Position of the last opened item; onActivityResult removes the item at this index.
     */
    private var clickedPosition = -1
    /**
     * Starts from the "selectedCat" extra. A favourite-movie click may overwrite it, and the value
     * carries over to later clicks.
     */
    private var selectedCatIndex = 0
    /**
     * Focused view saved before leaving, so onResume can hand focus back to it.
     */
    private var focusedView: View? = null

    // ── Focus navigation ──────────────────────────────────────────────────────
    // Down from the header buttons enters the grid. Up from the grid returns to the back button.
    // Left/right inside the grid keep focus in the grid.

    private fun setupFocusNavigation() {
        // The back button holds focus on left and up, goes down into the grid and right to
        // settings.
        findViewById<android.widget.ImageButton>(R.id.btnAuxBack).apply {
            nextFocusLeftId  = R.id.btnAuxBack
            nextFocusUpId    = R.id.btnAuxBack
            nextFocusDownId  = R.id.list
            nextFocusRightId = R.id.btnSettings
        }
        findViewById<android.widget.ImageButton>(R.id.btnSettings).apply {
            nextFocusRightId = R.id.btnSettings
            nextFocusUpId    = R.id.btnSettings
            nextFocusLeftId  = R.id.btnAuxBack
            nextFocusDownId  = R.id.list
        }
        // Grid: left/right keep focus inside the grid
        findViewById<RecyclerView>(R.id.list).apply {
            // Up from any column of the grid lands on the back button, not on the header button
            // above that column.
            nextFocusUpId    = R.id.btnAuxBack
            nextFocusRightId = R.id.list
            nextFocusLeftId  = R.id.list
            nextFocusDownId  = R.id.list
        }
    }

    private fun openSeriesItem(content: Any?, uniqueID: Int, position: Int) {
        val intent: Intent
        this.uniqueId = uniqueID
        clickedPosition = position
        focusedView = currentFocus

        // A Channel opens in "vod" mode and a SeriesInfo in "anyList" mode. Any other content
        // returns without launching anything.
        if (content is Channel) {
            // For favourite movies the season index is the position of the movie's category in
            // getLockingVODCategories(true); if no category matches, the index passed in as "selectedCat"
            // is kept.
            if (categoryId == "contentFavVod") {
                val categories = vodDb!!.getLockingVODCategories(true)
                // Example: if the categories are [A, B, C] and the movie's categoryId matches B,
                // selectedCatIndex becomes 1.
                for (index in categories.indices) {
                    if (categories[index].liveStreamCategoryID == content.categoryId) {
                        selectedCatIndex = index
                        break
                    }
                }
            }
            // Clamps a negative "selectedCat" extra to the first season index.
            if (selectedCatIndex < 0) selectedCatIndex = 0

            intent = Intent(this, SeriesItemActivity::class.java).apply {
                putExtra("what", "vod")
                putExtra("uniqueId", uniqueID)
                putExtra("seriesId", content.streamId)
                putExtra("selectedCatSeason", selectedCatIndex)
            }
        } else if (content is SeriesInfo) {
            intent = Intent(this, SeriesItemActivity::class.java).apply {
                putExtra("uniqueId", uniqueID)
                putExtra("what", "anyList")
                // Series ids are sent as strings, while the Channel branch passes streamId as it
                // is.
                putExtra("seriesId", content.seriesId.toString())
            }
        } else return

        // Request code 100 is the only one onActivityResult acts on.
        startActivityForResult(intent, 100)
    }

    private fun setupAdapterListener() {
        // Small screens get no filter listener, so focus keeps its default behaviour there.
        if (ListScrollHelper.isSmallScreen(this)) return
        val filterOption = object : FocusableViewHolder.FilterOption {
            override fun onFocused(position: Int) {
                val availablePosition = ListScrollHelper.findAvailableTargetPosition(
                    findViewById(R.id.list), position
                )
                // Only a position the helper reports as valid triggers the focus jump and the
                // scroll.
                if (ListScrollHelper.validTargetPosition(availablePosition)) {
                    // Move focus to the back button and scroll the grid to the target
                    findViewById<android.widget.ImageButton>(R.id.btnAuxBack).requestFocus()
                    findViewById<RecyclerView>(R.id.list).smoothScrollToPosition(availablePosition)
                }
            }
        }
        // Uses the series adapter when there is one. Otherwise it expects the VOD adapter to
        // exist.
        if (adapterSeries != null) adapterSeries!!.setFilterOptionListener(filterOption)
        else adapterVod!!.setFilterOptionListener(filterOption)
    }

    override fun onVodClick(position: Int, grid: Int, vod: Channel) =
        openSeriesItem(vod, vod.uniqueId, position)

    override fun onSeriesClick(position: Int, grid: Int, serie: SeriesInfo) =
        openSeriesItem(serie, serie.uniqueId, position)

    override fun onContentFocus(position: Int, grid: Int, vod: Channel) {}
    override fun onContentFocus(position: Int, grid: Int, serie: SeriesInfo) {}

    /**
     * Only the favourite-movies grid drops the item. In other grids the item stays visible.
     */
    override fun onVodRemovedFromFavourites(position: Int, grid: Int, vod: Channel) {
        if (categoryId == "contentFavVod") adapterVod!!.removeItem(position)
    }

    override fun onSeriesRemovedFromFavourites(position: Int, grid: Int, serie: SeriesInfo) {
        if (categoryId == "contentFavSeries") adapterSeries!!.removeItem(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, results without data and other request codes are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            // The flag is sticky. A later result that reports false does not clear an earlier
            // true.
            if (!refreshIsNeeded) refreshIsNeeded = data.getBooleanExtra("refreshIsNeeded", false)
            val action = data.getStringExtra("action") ?: ""
            // Because of the sticky flag, a result with a non-empty action removes the clicked
            // item even if only an earlier result asked for a refresh.
            if (refreshIsNeeded && action.isNotEmpty()) {
                when (categoryId) {
                    "contentFavSeries" -> {
                        adapterSeries!!.removeItem(clickedPosition)
                        // Emptying the grid closes the screen through onBackPressed, which carries
                        // the refresh flag back to the caller.
                        if (adapterSeries!!.itemCount == 0) onBackPressed()
                    }
                    "contentFavVod" -> {
                        adapterVod!!.removeItem(clickedPosition)
                        if (adapterVod!!.itemCount == 0) onBackPressed()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // When a refresh is pending, the caller gets RESULT_OK with the flag. Otherwise default
        // back handling sets no result.
        if (refreshIsNeeded) {
            val result = Intent().apply { putExtra("refreshIsNeeded", refreshIsNeeded) }
            setResult(RESULT_OK, result)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_vods_series_more)

        selectedCatIndex = intent.getIntExtra("selectedCat", 0)
        categoryId = intent.getStringExtra("categoryId")
        action = intent.getIntExtra("action", 0)

        // Column count comes from the window size and the item width dimension.
        val width = resources.getDimension(R.dimen.mediaContentWidth)
        val list = findViewById<RecyclerView>(R.id.list).also { rv ->
            rv.layoutManager = GridLayoutManager(this, GridColumnCalculator.calculateColumns(resources, windowManager, width))
        }

        // These three ids take precedence over the "action" extra.
        if (categoryId == "contentFavVod" || categoryId == "contentAllSeries" || categoryId == "contentFavSeries") {
            if (categoryId == "contentFavVod") vodDb = DbHandler(this)
            else seriesDb = SeriesDatabase(this)

            if (categoryId == "contentFavSeries") {
                val series = seriesDb!!.allFavSeries
                adapterSeries = SeriesAdapter(this, series, this, seriesDb!!, true, false, 0)
                list.adapter = adapterSeries
            } else if (categoryId == "contentAllSeries") {
                val series = seriesDb!!.allSeries
                adapterSeries = SeriesAdapter(this, series, this, seriesDb!!, true, false, 0)
                list.adapter = adapterSeries
            } else if (categoryId == "contentFavVod") {
                val vods = vodDb!!.allFavVod
                adapterVod = VodAdapter(this, vods, this, vodDb!!, true, false, 0)
                list.adapter = adapterVod
            }
        } else if (action == 0) {
            vodDb = DbHandler(this)
            val vods = vodDb!!.getStreams(categoryId, "movie")
            adapterVod = VodAdapter(this, vods, this, vodDb!!, true, false, 0)
            list.adapter = adapterVod
        } else {
            seriesDb = SeriesDatabase(this)
            val series = seriesDb!!.getAllSeriesByCategory(categoryId)
            adapterSeries = SeriesAdapter(this, series, this, seriesDb!!, true, false, 0)
            list.adapter = adapterSeries
        }

        // Must exist before onResume, onPause and onDestroy, which drive its clock.
        logoView = TopBar(this, false, true)
        setupFocusNavigation()
        // Must run after an adapter is assigned, because it dereferences the VOD adapter with !!
        // when no series adapter exists.
        setupAdapterListener()
    }

    override fun onDestroy() {
        logoView.releaseClock()
        super.onDestroy()
    }

    override fun onPause() {
        logoView.stopClock()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logoView.startClock()
        // Gives focus back to the view that held it when the detail screen was opened.
        if (focusedView != null) focusedView!!.requestFocus()
    }
}
