/*
 * Robolectric tests for DbHandler, SeriesDatabase and StreamUrlBuilder, all on the application
 * context. Most tests seed content with replaceContent, either through importLive or directly.
 * They then check category order, favourites, locks and what survives a second replaceContent. The
 * last test checks that stream URLs are built from the saved account and its first saved output
 * format.
 */
package com.zallerio.blackuhdpro.data.db

import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbHandlerTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Apart from id and category, the channels differ only in their epg id, which is "epg" plus
     * the id.
     */
    private fun channel(id: String, category: String) =
        Channel(id, "Channel $id", null, "", 1, 0, "epg$id", null, category)

    /**
     * Category "1" gets channels "10" and "11", and category "2" gets "20".
     */
    private fun importLive(db: DbHandler) = db.replaceContent("live",
        listOf(Category("1", "News"), Category("2", "Sport")),
        listOf(channel("10", "1"), channel("11", "1"), channel("20", "2")))

    @Test
    fun liveListsStartWithFavouritesAndLeaveLockedCategoriesOutOnlyWhenAsked() {
        val db = DbHandler(context)
        importLive(db)
        // The list starts with a "fav" entry ahead of the imported categories, which keep their
        // import order.
        val all = db.getCategories(false)
        assertEquals(listOf("fav", "1", "2"), all.map { it.liveStreamCategoryID })
        // all[2] is category "2"; once it is locked, getCategories(true) leaves it out while
        // getCategories(false) still returns all three.
        all[2].locked = 1
        assertTrue(db.saveCategories(all))
        assertEquals(listOf("fav", "1"), db.getCategories(true).map { it.liveStreamCategoryID })
        assertEquals(3, db.getCategories(false).size)
        assertEquals(listOf("10", "11"), db.getStreams("1", "live").map { it.streamId })
    }

    @Test
    fun favouritesAreTheFavCategoryOfTheirTypeOnly() {
        val db = DbHandler(context)
        importLive(db)
        db.replaceContent("movie", listOf(Category("5", "Drama")), listOf(channel("50", "5")))
        // Index 1 of category "1" is channel "11".
        val live = db.getStreams("1", "live")[1]
        assertTrue(db.addFavourite(live))
        assertTrue(db.isFavourite(live.uniqueId))
        assertEquals(listOf("11"), db.getStreams("fav", "live").map { it.streamId })
        assertTrue(db.getStreams("fav", "live")[0].isFavourite())
        // A live favourite does not show up among movie favourites; the movie is then favourited
        // by uniqueId through setFavourite.
        assertTrue(db.allFavVod.isEmpty())
        assertTrue(db.setFavourite(db.getStreams("5", "movie")[0].uniqueId, true))
        assertEquals(listOf("50"), db.allFavVod.map { it.streamId })
        assertTrue(db.removeFavourite(live))
        assertTrue(db.getStreams("fav", "live").isEmpty())
        // An unknown uniqueId makes setFavourite return false.
        assertFalse(db.setFavourite(9999, true))
    }

    @Test
    fun reimportKeepsFavouritesAndLocksAndDropsWhatIsGone() {
        val db = DbHandler(context)
        importLive(db)
        db.addFavourite(db.getStreams("2", "live")[0])
        db.saveCategories(db.getCategories(false).onEach { if (it.liveStreamCategoryID == "1") it.locked = 1 })
        // The second import drops channel "10". The favourite on "20" and the lock on category "1"
        // carry over, so only "fav" and "2" are unlocked, and "11" is still listed under "1".
        db.replaceContent("live", listOf(Category("1", "News"), Category("2", "Sport")),
            listOf(channel("11", "1"), channel("20", "2")))
        assertEquals(listOf("20"), db.getStreams("fav", "live").map { it.streamId })
        assertEquals(listOf("fav", "2"), db.getCategories(true).map { it.liveStreamCategoryID })
        assertEquals(listOf("11"), db.getStreams("1", "live").map { it.streamId })
    }

    @Test
    fun movieAndSeriesLocksAreKeptApart() {
        val db = DbHandler(context)
        db.replaceContent("movie", listOf(Category("5", "Drama"), Category("6", "Kids")), emptyList())
        val series = SeriesDatabase(context)
        series.replaceContent(listOf(Category("5", "Drama")), listOf(SeriesInfo(7, "Show", null, "5")))
        // The movie list has no "fav" entry, so index 0 is category "5". Locking it leaves series
        // category "5" unlocked.
        val movies = db.getLockingVODCategories(false)
        movies[0].locked = 1
        assertTrue(db.saveVodCategories(movies))
        assertEquals(listOf("6"), db.getLockingVODCategories(true).map { it.liveStreamCategoryID })
        assertEquals(listOf("5"), series.getCategories(true).map { it.liveStreamCategoryID })
    }

    @Test
    fun seriesFavouritesSurviveReimport() {
        val series = SeriesDatabase(context)
        series.replaceContent(listOf(Category("5", "Drama"), Category("6", "Kids")),
            listOf(SeriesInfo(7, "Show", null, "5"), SeriesInfo(8, "Cartoon", null, "6")))
        assertEquals(listOf(8), series.getAllSeriesByCategory("6").map { it.seriesId })
        // allSeries[1] is expected to be series 8. After a reimport without series 7 and category
        // "5", series 8 is still a favourite.
        assertTrue(series.setFavourite(series.allSeries[1].uniqueId, true))
        series.replaceContent(listOf(Category("6", "Kids")), listOf(SeriesInfo(8, "Cartoon", null, "6")))
        assertEquals(listOf(8), series.allFavSeries.map { it.seriesId })
        assertTrue(series.isFavourite(series.allFavSeries[0].uniqueId))
    }

    @Test
    fun streamUrlsUseTheAccountAndItsFirstFormat() {
        PreferenceHelper.saveAccount(context, "http://127.0.0.1:8080/", "demo", "secret")
        // With no saved formats the format is "ts"; after saving ["m3u8", "ts"] it is the first
        // one, "m3u8".
        assertEquals("ts", StreamUrlBuilder.getContentFormat(context))
        PreferenceHelper.saveOutputFormats(context, listOf("m3u8", "ts"))
        assertEquals("m3u8", StreamUrlBuilder.getContentFormat(context))
        // The trailing slash of the saved server is not doubled; the path is type, user, password,
        // then id and extension.
        assertEquals("http://127.0.0.1:8080/movie/demo/secret/50.mkv", StreamUrlBuilder.build(context, "50", "movie", "mkv"))
    }
}
