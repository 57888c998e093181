/*
 * Builds a screen of category rows for movies (action 0) or series (any other action), reading
 * from local databases, where each row is a horizontally scrolling list. reloadCategories clears
 * and rebuilds every row. Adapter callbacks open a detail or "more" screen through
 * startActivityForResult, and onActivityResult rebuilds the rows when those screens return. The
 * favourites row is found by its child position in containerList, its adapter is edited in place
 * when favourites change, and updateFavVisibility then shows or hides it. The TopBar clock follows
 * the lifecycle: started in onResume, stopped in onPause and released in onDestroy.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.adapter.ContentActionListener
import com.zallerio.blackuhdpro.v3api.adapter.ContentChangeListener
import com.zallerio.blackuhdpro.v3api.adapter.CoverListAdapter
import com.zallerio.blackuhdpro.v3api.adapter.SeriesAdapter
import com.zallerio.blackuhdpro.v3api.adapter.VodAdapter
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.br.cstecp2p.R

class VodSeriesListActivity : android.support.v7.app.AppCompatActivity(), ContentActionListener, ContentChangeListener {

    /**
     * Category index sent to SeriesItemActivity as "selectedCatSeason"; set by the click callbacks
     * before the detail screen opens.
     */
    private var selectedCategory = 0
    private lateinit var logoHelper: TopBar
    private var vodDb: DbHandler? = null
    private var seriesDb: SeriesDatabase? = null
    /**
     * Read from the launching intent; reloadCategories treats 0 as VODs and anything else as
     * series, while updateFavVisibility knows only 0 and 1.
     */
    private var action = 0
    /**
     * View that held focus when another screen was opened, so onResume can focus it again.
     */
    private var lastFocusedView: View? = null
    /**
     * Cleared on every rebuild, then set to the list of the first regular category row that gets a
     * More button.
     */
    private var firstCategoryList: View? = null
    private var lastUniqueId = -1
    private var lastPosition = -1

    /**
     * D-pad wiring: Back and Settings lead to each other and down to cardCover, and a direction
     * that names the view's own id keeps focus on that view.
     */
    private fun setupFocusNavigation() {

        // Container list
        findViewById<LinearLayout>(ViewIds.containerList).nextFocusUpId = R.id.btnAuxBack
        findViewById<LinearLayout>(ViewIds.containerList).nextFocusDownId = R.id.containerList
        findViewById<LinearLayout>(ViewIds.containerList).nextFocusLeftId = R.id.containerList
        findViewById<LinearLayout>(ViewIds.containerList).nextFocusRightId = R.id.containerList

        // Back button to Settings
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusUpId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusRightId = R.id.btnSettings

        // Settings button to Back
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusRightId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusUpId = R.id.btnSettings
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusLeftId = R.id.btnAuxBack
        findViewById<ImageButton>(ViewIds.btnSettings).nextFocusDownId = R.id.cardCover

        // Back button down to the covers
        findViewById<ImageButton>(ViewIds.btnAuxBack).nextFocusDownId = R.id.cardCover
    }

    /**
     * categoryId is either a real category id or a marker string (contentAllSeries,
     * contentFavSeries, contentFavVod); request code 200 makes onActivityResult rebuild the rows
     * on return.
     */
    private fun openMoreActivity(selectedCat: Int, actionType: Int, categoryId: String) {
        lastFocusedView = currentFocus
        val intent = Intent(this, VodSeriesMoreActivity::class.java)
        intent.putExtra("action", actionType)
        intent.putExtra("selectedCat", selectedCat)
        intent.putExtra("categoryId", categoryId)
        startActivityForResult(intent, 200)
    }

    /**
     * Channel items are sent as "vod" with the selected category, and SeriesInfo items as
     * "anyList"; any other type opens nothing.
     */
    private fun openItemDetail(item: Any, uniqueId: Int, position: Int) {
        lastUniqueId = uniqueId
        lastPosition = position
        lastFocusedView = currentFocus
        var intent: Intent? = null
        if (item is Channel) {
            intent = Intent(this, SeriesItemActivity::class.java)
            intent.putExtra("uniqueId", uniqueId)
            intent.putExtra("what", "vod")
            intent.putExtra("seriesId", item.streamId)
            intent.putExtra("selectedCatSeason", selectedCategory)
        } else if (item is SeriesInfo) {
            intent = Intent(this, SeriesItemActivity::class.java)
            intent.putExtra("uniqueId", uniqueId)
            intent.putExtra("what", "anyList")
            intent.putExtra("seriesId", item.seriesId.toString())
        }
        if (intent != null) {
            startActivityForResult(intent, 100)
        }
    }

    /**
     * More action of the favourites row, located through favView.
     */
    private val moreButton: TextView
        get() = favView.findViewById(R.id.categoryMoreAction)

    @SuppressLint("InflateParams")
    private fun reloadCategories(action: Int) {
        // Rows are rebuilt from nothing, so old adapters and their favourite edits are dropped.
        findViewById<LinearLayout>(ViewIds.containerList).removeAllViews()
        firstCategoryList = null
        // For series, a synthetic "All Series" category is put at index 0, which shifts every real
        // category up by one.
        val categories: ArrayList<Category> = if (action == 0) { //VODs
            vodDb = DbHandler(this)
            vodDb!!.getLockingVODCategories(true)
        } else { //Series
            seriesDb = SeriesDatabase(this)
            val seriesCategories: ArrayList<Category> = seriesDb!!.getCategories(true)
            seriesCategories.add(0, Category("all_series", "All Series", 0))
            seriesCategories
        }
        // One row more than categories. VOD: row 0 is favourites and row i shows categories[i-1].
        // Series with 3 real categories: size 4, rows 0 = All Series, 1 = favourites, 2..4 =
        // categories[1..3].
        val totalSize = categories.size + 1
        // i=0 Favourites, or for Series, All Series
        for (i in 0 until totalSize) {
            val catIndex = i - 1
            val categoryItems: CoverListAdapter
            // vodDb is assigned only on the VOD path, so null here means series mode. The negative
            // catIndex values mark the special rows: -3 All Series, -1 favourite series, -2
            // favourite VODs.
            if (vodDb == null) {
                categoryItems = if (i == 0) { //ALL SERIES
                    SeriesAdapter(this, seriesDb!!.allSeries, this, seriesDb!!, catIndex = -3)
                } else if (i == 1) { //FAVOURITES
                    SeriesAdapter(this, seriesDb!!.allFavSeries, this, seriesDb!!, catIndex = -1)
                } else {
                    SeriesAdapter(this, seriesDb!!.getAllSeriesByCategory(categories[catIndex].liveStreamCategoryID), this, seriesDb!!, catIndex = catIndex)
                }
            } else {
                categoryItems = if (i == 0) {
                    VodAdapter(this, vodDb!!.allFavVod, this, vodDb!!, catIndex = -2)
                } else {
                    VodAdapter(this, vodDb!!.getStreams(categories[catIndex].liveStreamCategoryID, "movie"), this, vodDb!!, catIndex = catIndex)
                }
            }
            val categoryContainer = LayoutInflater.from(this).inflate(R.layout.v3_layout_category_list, null)

            // Row title: favourites, all series or the category name
            val categoryTitle = if (seriesDb == null) {
                if (i == 0) {
                    "Favourites"
                } else {
                    categories[catIndex].liveStreamCategoryName
                }
            } else {
                if (i == 0) {
                    "All Series"
                } else if (i == 1) {
                    "Favourites"
                } else {
                    categories[catIndex].liveStreamCategoryName
                }
            }

            categoryContainer.findViewById<TextView>(ViewIds.title).text = categoryTitle
            categoryContainer.findViewById<RecyclerView>(ViewIds.categoryContentList).setHasFixedSize(true)
            categoryContainer.findViewById<RecyclerView>(ViewIds.categoryContentList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            categoryContainer.findViewById<RecyclerView>(ViewIds.categoryContentList).adapter = categoryItems
            // The tag carries catIndex, and the More handlers read it back as selectedCat.
            categoryContainer.tag = catIndex
            // A More button is shown for rows with at least 10 items and always for the special
            // rows. Other rows hide the button, and a row with no items is removed from layout,
            // though it stays a child.
            if (categoryItems.itemCount >= 10 || (vodDb != null && i == 0) || (seriesDb != null && i <= 1)) {

                // "More" button of the row
                if (vodDb == null) {
                    if (i == 0) {
                        categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).setOnClickListener { view -> val index = categoryContainer.tag as Int
                            openMoreActivity(index, 1, "contentAllSeries") }
                    } else if (i != 1) {
                        categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).setOnClickListener { view -> val index = categoryContainer.tag as Int
                            val catId = categories[catIndex].liveStreamCategoryID
                            openMoreActivity(index, 1, catId) }
                    } else {
                        //Fav
                        categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).setOnClickListener { view -> val index = categoryContainer.tag as Int
                            openMoreActivity(index, 1, "contentFavSeries") }
                    }
                } else {
                    if (i != 0) {
                        categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).setOnClickListener { view -> val index = categoryContainer.tag as Int
                            val catId = categories[catIndex].liveStreamCategoryID
                            openMoreActivity(index, 0, catId) }
                    } else {
                        //Fav
                        categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).setOnClickListener {
                            val index = categoryContainer.tag as Int
                            openMoreActivity(index, 0, "contentFavVod")
                        }
                    }
                }
                // Only rows from index 2 below categories.size qualify here, so the special rows
                // are never chosen.
                if (i > 1 && i < categories.size && firstCategoryList == null) {
                    firstCategoryList = categoryContainer.findViewById(ViewIds.categoryContentList)
                }
            } else {
                categoryContainer.findViewById<TextView>(ViewIds.categoryMoreAction).visibility = View.INVISIBLE
                if (categoryItems.itemCount == 0) {
                    categoryContainer.visibility = View.GONE
                }
            }
            findViewById<LinearLayout>(ViewIds.containerList).addView(categoryContainer)
        }

        //Update FAV
        updateFavVisibility()
    }

    /**
     * Found by position because rows are added in order: series favourites follow All Series at
     * child 1, and VOD favourites are child 0.
     */
    private val favView: View
        get() = findViewById<LinearLayout>(ViewIds.containerList).getChildAt(if (seriesDb != null) 1 else 0)

    private val favList: RecyclerView
        get() = favView.findViewById(R.id.categoryContentList)

    private val vodAdapter: VodAdapter
        get() = favList.adapter as VodAdapter

    private val seriesAdapter: SeriesAdapter
        get() = favList.adapter as SeriesAdapter

    /**
     * Counts items through the adapter type that matches action; an unknown action counts 0 and
     * hides the row. The row and its More button are shown only when non-empty.
     */
    private fun updateFavVisibility() {
        val favItemCount: Int = when (action) {
            0 -> {
                vodAdapter.itemCount
            }
            1 -> {
                seriesAdapter.itemCount
            }
            else -> {
                0
            }
        }
        if (favItemCount > 0) {
            favView.visibility = View.VISIBLE
            moreButton.visibility = View.VISIBLE
        } else {
            favView.visibility = View.GONE
        }
    }

    /**
     * A negative index means the click came from favourites. The VOD's own category is then looked
     * up so the detail screen gets a real index, e.g. a categoryId matching categories[3] gives 3.
     * If none matches, the negative index is kept.
     */
    override fun onVodClick(position: Int, categoryIndex: Int, vod: Channel) {
        selectedCategory = categoryIndex
        if (categoryIndex < 0) {
            // Look up the index of the item's own category
            val categories = vodDb!!.getLockingVODCategories(true)
            for (i in categories.indices) {
                if (categories[i].liveStreamCategoryID == vod.categoryId) {
                    selectedCategory = i
                    break
                }
            }
        }
        openItemDetail(vod, vod.uniqueId, position)
    }

    /**
     * Series clicks pass the row index unchanged, including negative special-row indexes.
     */
    override fun onSeriesClick(position: Int, categoryIndex: Int, serie: SeriesInfo) {
        selectedCategory = categoryIndex
        openItemDetail(serie, serie.uniqueId, position)
    }

    /**
     * Favourites are added to the row only while it holds fewer than 10 items: at 9 the VOD is
     * added, at 10 it is skipped.
     */
    override fun onVodAddedToFavourites(position: Int, categoryIndex: Int, vod: Channel) {
        if (vodAdapter.itemCount < 10) {
            vodAdapter.addVod(vod)
            updateFavVisibility()
        }
    }

    /**
     * Same cap of 10 as for VODs, applied to the series favourites adapter.
     */
    override fun onSeriesAddedToFavourites(position: Int, categoryIndex: Int, serie: SeriesInfo) {
        if (seriesAdapter.itemCount < 10) {
            seriesAdapter.addSeries(serie)
            updateFavVisibility()
        }
    }

    /**
     * Removal has no cap; visibility is rechecked so an emptied row disappears.
     */
    override fun onVodRemovedFromFavourites(position: Int, categoryIndex: Int, vod: Channel) {
        vodAdapter.removeVod(vod)
        updateFavVisibility()
    }

    override fun onSeriesRemovedFromFavourites(position: Int, categoryIndex: Int, serie: SeriesInfo) {
        seriesAdapter.removeSeries(serie)
        updateFavVisibility()
    }

    /**
     * A detail screen (100) triggers a rebuild only when it returns data; a More screen (200)
     * always triggers one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 || requestCode == 200) {
            if (requestCode == 100) {
                if (data == null) return
            }
            reloadCategories(action)
        }
    }

    /**
     * Rows are built before the focus wiring and the initial focus on Back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activity_vods_series_list)
        action = intent.getIntExtra("action",0)

        reloadCategories(action)

        logoHelper = TopBar(this, false, true)
        setupFocusNavigation()
        // An invisible helper view: when it gains focus, focus jumps to Back and the list scrolls
        // to the top.
        findViewById<View>(ViewIds.focusViewHelper).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<ImageButton>(ViewIds.btnAuxBack).requestFocus()
                    findViewById<ScrollView>(ViewIds.scrollContainerList).smoothScrollTo(0,0)
                }
            }
        }
        findViewById<ImageButton>(ViewIds.btnAuxBack).requestFocus()
    }


    /**
     * Releases the clock before the activity is destroyed.
     */
    override fun onDestroy() {
        logoHelper.releaseClock()
        super.onDestroy()
    }

    /**
     * Stops the clock while the screen is not visible.
     */
    override fun onPause() {
        logoHelper.stopClock()
        super.onPause()
    }

    /**
     * Restarts the clock and restores focus to the view used before another screen was opened;
     * with nothing recorded, focus is left alone.
     */
    override fun onResume() {
        super.onResume()
        logoHelper.startClock()
        lastFocusedView?.requestFocus()
    }
}
