/*
 * Drives the movie and series browsing screens under Robolectric against a local stub panel
 * server, covering category rows, the favourites row, the "more" grid, the detail screen and the
 * intents that play, trailer and favourite actions start. Before each test, seed stores a demo
 * account for the running server and fills both databases with fixed content, so every row size
 * and cover position the tests use is known. Helpers build an activity, drain the main looper,
 * then find rows by child index in containerList and covers by adapter position. Screens are never
 * chained automatically: each test pops the started intent, launches the next activity itself and
 * hands results back with receiveResult.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.stubs.PanelServer
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.content.Episode
import com.zallerio.blackuhdpro.v3api.content.Season
import com.zallerio.blackuhdpro.v3api.content.SeriesDetail
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VodSeriesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Started in seed and stopped in stop, so each test gets its own server; server holds its base
     * address, which is both the saved account host and the prefix of the expected MX Player URL.
     */
    private val panel = PanelServer()
    private lateinit var server: String

    @Before fun seed() {
        server = panel.start()
        PreferenceHelper.saveAccount(ctx, server, "demo", "secret")
        // Builds a movie whose stream id is the number as text, with container "mp4" and category
        // id cat; all other fields are null.
        fun movie(id: Int, name: String, cat: String) = Channel("$id", name, null, "mp4", null, null, null, null, cat)
        // Action gets 201 plus 901 to 911, twelve movies in all, and Comedy gets only 203, so one
        // row overflows and the other does not.
        DbHandler(ctx).replaceContent("movie", listOf(Category("10", "Action"), Category("11", "Comedy")),
            listOf(movie(201, "Fast Road", "10")) + (1..11).map { movie(900 + it, "Extra $it", "10") } + movie(203, "Happy Days", "11"))
        // Drama holds Harbour Town and Old Mill and Documentary holds Deep Sea; the detail tests
        // rely on the panel's answers for ids 301 to 303.
        SeriesDatabase(ctx).replaceContent(listOf(Category("20", "Drama"), Category("21", "Documentary")), listOf(
            SeriesInfo(301, "Harbour Town", null, "20"), SeriesInfo(302, "Deep Sea", null, "21"), SeriesInfo(303, "Old Mill", null, "20")))
    }

    @After fun stop() = panel.stop()

    /**
     * Runs every task queued on the main looper; needed after starts and clicks whose effects are
     * posted rather than applied at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup takes the activity through create, start, resume and visible before idle runs what
     * those callbacks posted.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).setup().get().also { idle() }
    /**
     * Action 0 opens movie lists and 1 opens series lists, the same extras HomeActivityTest
     * expects the home buttons to send.
     */
    private fun list(action: Int) = start(VodSeriesListActivity::class.java, Intent(ctx, VodSeriesListActivity::class.java).putExtra("action", action))
    /**
     * In movie mode row 0 is favourites and categories follow; in series mode row 0 is All Series,
     * row 1 favourites, then categories.
     */
    private fun row(a: Activity, i: Int) = a.findViewById<ViewGroup>(R.id.containerList).getChildAt(i)
    private fun covers(row: View) = row.findViewById<RecyclerView>(R.id.categoryContentList)
    /**
     * Returns null for a position that has not been bound, so the !! fails the test when a cover
     * is missing.
     */
    private fun cover(row: View, i: Int) = covers(row).findViewHolderForAdapterPosition(i)!!.itemView
    private fun name(row: View, i: Int) = cover(row, i).findViewById<TextView>(R.id.textCoverName).text.toString()
    private fun more(row: View) = row.findViewById<View>(R.id.categoryMoreAction)
    /**
     * Pops the oldest intent the activity started, or null when none is left, so each call sees a
     * new start.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity

    /**
     * Polls up to 200 rounds of idle plus 20 ms sleep, about four seconds, until contMain is
     * visible, since the detail content does not arrive within a single idle.
     */
    private fun detail(i: Intent) = start(SeriesItemActivity::class.java, i).also { d ->
        repeat(200) { idle(); if (d.findViewById<View>(R.id.contMain).visibility == View.VISIBLE) return@also; Thread.sleep(20) }
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Action holds twelve movies but its row shows ten with a more action; Comedy's single cover
     * leaves more INVISIBLE, and the grid opened from Action lists all twelve.
     */
    @Test fun movieRowsShowCategoriesWithMoreOnFullRowsOpeningTheWholeRow() {
        val a = list(0)
        assertEquals(View.GONE, row(a, 0).visibility) // no favourites yet
        assertEquals("Action", row(a, 1).findViewById<TextView>(R.id.title).text)
        assertEquals(10, covers(row(a, 1)).adapter!!.itemCount)
        assertEquals(View.INVISIBLE, more(row(a, 2)).visibility)
        more(row(a, 1)).performClick()
        // The click only records an intent, so the grid is launched here from it.
        val grid = start(VodSeriesMoreActivity::class.java, next(a))
        assertEquals(12, grid.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test fun longPressOnASeriesCoverAddsAndRemovesTheFavouriteRow() {
        val a = list(1)
        assertEquals("All Series", row(a, 0).findViewById<TextView>(R.id.title).text)
        assertEquals(View.GONE, row(a, 1).visibility)
        // Row 2 is Drama because series mode puts All Series and favourites first; after idle the
        // favourites row appears holding that cover.
        cover(row(a, 2), 1).performLongClick() // Drama: Old Mill
        idle()
        assertEquals(View.VISIBLE, row(a, 1).visibility)
        assertEquals("Old Mill", name(row(a, 1), 0))
        // A second long press on the favourite cover removes it: the row hides again and the
        // database keeps no favourite series.
        cover(row(a, 1), 0).performLongClick()
        assertEquals(View.GONE, row(a, 1).visibility)
        assertEquals(0, SeriesDatabase(ctx).allFavSeries.size)
    }

    /**
     * The stub panel's answer for 201 supplies the director and trailer; Play starts
     * ActivityPlayer by default and an external view intent once MX Player is selected.
     */
    @Test fun openAMoviePlayItInThePlayerOrMxPlayerAndOpenTheTrailer() {
        val a = list(0)
        cover(row(a, 1), 0).performClick()
        val d = detail(next(a))
        assertEquals("Fast Road", text(d, R.id.textTitle))
        assertEquals("A. Smith", text(d, R.id.textDirectedBy))
        d.findViewById<View>(R.id.layoutBtnPlay).performClick()
        val play = next(d)
        assertEquals(ActivityPlayer::class.java.name, play.component!!.className)
        assertEquals(listOf("201", "movie", "mp4"), listOf("contentUrl", "what", "contentFormat").map { play.getStringExtra(it) })
        // commit writes synchronously, so the very next Play click already reads MX Player as the
        // selected player.
        ctx.getSharedPreferences("selectedPlayer", 0).edit().putString("selectedPlayer", ctx.getString(R.string.mx_player)).commit()
        d.findViewById<View>(R.id.layoutBtnPlay).performClick()
        // The MX Player intent's data is server, type, user, password and id with the container as
        // extension, e.g. base/movie/demo/secret/201.mp4.
        assertEquals("$server/movie/demo/secret/201.mp4", next(d).dataString)
        d.findViewById<View>(R.id.layoutBtnTrailer).performClick()
        val trailer = next(d)
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=abc123", trailer.action to trailer.dataString)
    }

    @Test fun openASeriesAndPlayAnEpisode() {
        val a = list(1)
        cover(row(a, 0), 0).performClick()
        val d = detail(next(a))
        assertEquals("Harbour Town", text(d, R.id.textTitle))
        val seasons = d.findViewById<ExpandableListView>(R.id.listSeasons)
        assertEquals(2, seasons.expandableListAdapter.groupCount)
        // Flat positions count the open group's children: 0 is the season 1 header, 1 Arrival, 2
        // Storm, so position 2 plays episode 3012 of series 301.
        seasons.performItemClick(null, 2, 0) // season 1 is open: Arrival, Storm
        val play = next(d)
        assertEquals(listOf("3012", "series", "mp4", "301"), listOf("contentUrl", "what", "contentFormat", "seriesId").map { play.getStringExtra(it) })
    }

    @Test fun aSeriesWithoutEpisodesSaysSo() {
        val a = list(1)
        // The second All Series cover is a series for which the panel gives no episodes, so Play
        // only toasts.
        cover(row(a, 0), 1).performClick()
        detail(next(a)).findViewById<View>(R.id.layoutBtnPlay).performClick()
        assertEquals("There's no episodes!", ShadowToast.getTextOfLatestToast())
    }

    @Test fun detailsWithoutInfoSayWhatIsMissingAndStillPlayTheListedEpisodes() {
        fun toast() = ShadowToast.getTextOfLatestToast()
        // Ids 299 and 399 get no information from the panel, so each detail shows no trailer and
        // the second one no episodes.
        val movie = detail(Intent(ctx, SeriesItemActivity::class.java).putExtra("what", "vod").putExtra("seriesId", "299"))
        movie.findViewById<View>(R.id.layoutBtnTrailer).performClick()
        assertEquals("Trailer not available.", toast())
        val d = detail(Intent(ctx, SeriesItemActivity::class.java).putExtra("what", "anyList").putExtra("seriesId", "399"))
        d.findViewById<View>(R.id.layoutBtnTrailer).performClick()
        assertEquals("Trailer not available.", toast())
        d.findViewById<View>(R.id.layoutBtnPlay).performClick()
        assertEquals("There's no episodes!", toast())
        // Feeds a detail directly whose season 1 is empty and season 2 holds one mkv episode; Play
        // then reports the first episode missing rather than playing from season 2.
        d.onSeriesLoaded(SeriesDetail(null, listOf(Season(1, "Season 1", null, null), Season(2, "Season 2", null, null)),
            hashMapOf(1 to emptyList(), 2 to listOf(Episode("3021", "Return", "mkv")))))
        d.findViewById<View>(R.id.layoutBtnPlay).performClick()
        assertEquals("The first episode it's not available.", toast())
        val seasons = d.findViewById<ExpandableListView>(R.id.listSeasons)
        seasons.expandGroup(1)
        // With season 1 open but empty and season 2 expanded, position 0 is season 1, 1 is season
        // 2 and 2 is Return.
        seasons.performItemClick(null, 2, 0) // season 1 is open and empty, season 2: Return
        assertEquals("3021", next(d).getStringExtra("contentUrl"))
    }

    /**
     * Favourites a movie from its detail, sees it fill movie row 0, then removes it from a detail
     * opened through the favourites grid; the grid finishes once empty and its result hides row 0.
     */
    @Test fun addAndDeleteTheFavouriteOnTheDetailAndSeeRowsAndGridFollow() {
        val a = list(0)
        cover(row(a, 2), 0).performClick() // Comedy: Happy Days
        val opened = next(a)
        val d = detail(opened)
        d.findViewById<View>(R.id.layoutBtnAddFav).performClick()
        assertEquals("DELETE FAVOURITE", text(d, R.id.buttonFav))
        d.onBackPressed()
        // Robolectric does not return results between separately built activities, so the detail's
        // result code and intent are handed to the list as if it had returned.
        shadowOf(a).receiveResult(opened, shadowOf(d).resultCode, shadowOf(d).resultIntent)
        idle()
        assertEquals("Happy Days", name(row(a, 0), 0))
        more(row(a, 0)).performClick()
        val moreIntent = next(a)
        val grid = start(VodSeriesMoreActivity::class.java, moreIntent)
        val cells = grid.findViewById<RecyclerView>(R.id.list)
        cells.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened2 = next(grid)
        val d2 = detail(opened2)
        d2.findViewById<View>(R.id.layoutBtnAddFav).performClick()
        d2.onBackPressed()
        shadowOf(grid).receiveResult(opened2, shadowOf(d2).resultCode, shadowOf(d2).resultIntent)
        assertTrue(grid.isFinishing) // the favourites grid is empty now
        // The grid's own result is passed on the same way before checking that the favourites row
        // is hidden.
        shadowOf(a).receiveResult(moreIntent, shadowOf(grid).resultCode, shadowOf(grid).resultIntent)
        assertEquals(View.GONE, row(a, 0).visibility)
    }
}
