/*
 * Robolectric tests that launch ActivityPlayer with live, movie or series extras and check the
 * data source given to the latest shadow MediaPlayer, along with the header, the content list, key
 * handling, the locked-channel dialog, the back path and the saved selection. setUp seeds category
 * "1" with two channels and category "2", created with a third argument of 1, whose only channel
 * needs the password and is a favourite. Tests that need panel replies call panel(), which starts
 * a PanelServer and saves the account again with its address. url() reads the same address field,
 * so expected URLs follow whichever server is in use.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.stubs.PanelServer
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ActivityPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()
    private var server: PanelServer? = null
    private var address = "http://127.0.0.1:9"

    @Before
    fun setUp() {
        // Every source reports a 100000 ms duration and no preparation delay, so players reach
        // STARTED without waiting.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100000, 0) }
        // Each created player is recorded, and played() reads the last one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        PreferenceHelper.saveAccount(context, address, "demo", "secret")
        db { it.replaceContent("live", listOf(Category("1", "News"), Category("2", "Sports", 1)), listOf(
            Channel("101", "News One", null, "ts", 1, 0, "news.one", null, "1"),
            Channel("102", "News Two", null, "ts", 2, 0, "news.two", null, "1"),
            Channel("103", "Sport One", null, "ts", 3, 0, "sport.one", null, "2", favourite = 1))) }
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Only String, Int and Boolean extras are forwarded; a value of any other type is silently not
     * added. setup() takes the activity through create, start and resume.
     */
    private fun launch(vararg extras: Pair<String, Any>): ActivityController<ActivityPlayer> {
        val intent = Intent(context, ActivityPlayer::class.java)
        for ((key, value) in extras) when (value) {
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
        }
        return Robolectric.buildActivity(ActivityPlayer::class.java, intent).setup()
    }

    /**
     * Defaults to channel "101" with selectedCatSeason 1.
     */
    private fun live(id: String = "101", vararg extras: Pair<String, Any>) =
        launch("what" to "live", "contentUrl" to id, "contentFormat" to "ts", "selectedCatSeason" to 1, *extras).get()

    private fun panel() {
        address = PanelServer().also { server = it }.start()
        PreferenceHelper.saveAccount(context, address, "demo", "secret")
    }

    /**
     * Opens a handle, applies the change and closes it again.
     */
    private fun db(change: (DbHandler) -> Unit) = DbHandler(context).let { change(it); it.close() }

    private fun played() = shadowOf(players.last()).dataSource

    private fun url(path: String) = DataSource.toDataSource("$address/$path")

    /**
     * Only ACTION_UP is dispatched; idling the main looper afterwards runs whatever the key
     * posted.
     */
    private fun key(activity: ActivityPlayer, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: ActivityPlayer, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun list(activity: ActivityPlayer) = activity.findViewById<RecyclerView>(R.id.listContent)

    /**
     * Polls for up to five seconds, idling the main looper between sleeps, so results from
     * background loads get applied. On timeout it returns quietly and the following assert reports
     * the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun livePlaysTheChannelAndListsItsCategory() {
        val activity = live()
        assertEquals(url("live/demo/secret/101.ts"), played())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        assertEquals("News", text(activity, R.id.cTitle))
        assertEquals(2, list(activity).adapter!!.itemCount)
    }

    @Test
    fun upDownAndClickSwitchChannelAndLockedOnesAskThePassword() {
        PreferenceHelper.setPassword(context, "1234")
        val activity = live()
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(url("live/demo/secret/102.ts"), played())
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(url("live/demo/secret/101.ts"), played())
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        list(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(url("live/demo/secret/102.ts"), played())

        activity.findViewById<View>(R.id.btnArrowLeft).performClick()
        assertEquals("Favourites", text(activity, R.id.cTitle))
        shadowOf(Looper.getMainLooper()).idle()
        list(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(url("live/demo/secret/102.ts"), played())
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ChannelBlockedDialog") as DialogFragment).dialog!!
        dialog.findViewById<EditText>(R.id.password).setText("1234")
        dialog.findViewById<Button>(R.id.action).performClick()
        assertEquals(url("live/demo/secret/103.ts"), played())
    }

    @Test
    fun aRowShownAgainForAChannelWithAnIconShowsTheIcon() {
        db { it.replaceContent("live", listOf(Category("1", "News"), Category("4", "Sports")), listOf(
            Channel("101", "News One", null, "ts", 1, 0, null, null, "1"),
            Channel("104", "Sport Two", "$address/sport.png", "ts", 3, 0, null, null, "4"))) }
        val activity = live()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.findViewById<View>(R.id.btnArrowRight).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sports", text(activity, R.id.cTitle))
        assertEquals(View.VISIBLE, list(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.channelImage).visibility)
    }

    @Test
    fun theInfoBoxShowsTheCurrentGuideEntry() {
        val now = System.currentTimeMillis()
        db { it.replaceEpg(listOf(
            EpgEvent("news.two", "Earlier", "Done.", Date(now - 7200000), Date(now - 3600000)),
            EpgEvent("news.two", "World Report", "Reports from abroad.", Date(now - 600000), Date(now + 600000)))) }
        val activity = live("102")
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("World Report", text(activity, R.id.contentName))
        assertEquals("Reports from abroad.", text(activity, R.id.contentDescLiveTv))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerInfo).visibility)
    }

    @Test
    fun aMoviePlaysAndShowsItsPlot() {
        panel()
        db { it.replaceContent("movie", listOf(Category("10", "Action")), listOf(
            Channel("201", "Fast Road", null, "mp4", 1, 0, null, null, "10"),
            Channel("202", "Night Chase", null, "mkv", 2, 0, null, null, "10"))) }
        val activity = launch("what" to "movie", "contentUrl" to "201", "contentFormat" to "mp4").get()
        waitFor { text(activity, R.id.contentDesc).isNotEmpty() }
        assertEquals("A driver crosses the country in one night.", text(activity, R.id.contentDesc))
        assertEquals(url("movie/demo/secret/201.mp4"), played())

        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(url("movie/demo/secret/202.mkv"), played())
        waitFor { text(activity, R.id.contentDesc) == "A chase through the city." }
        assertEquals("A chase through the city.", text(activity, R.id.contentDesc))
    }

    @Test
    fun theFirstRowOfAnotherCategoryPlaysThatMovie() {
        panel()
        db { it.replaceContent("movie", listOf(Category("10", "Action"), Category("11", "Comedy")), listOf(
            Channel("201", "Fast Road", null, "mp4", 1, 0, null, null, "10"),
            Channel("203", "Happy Days", null, "mp4", 3, 0, null, null, "11"))) }
        val activity = launch("what" to "movie", "contentUrl" to "201", "contentFormat" to "mp4").get()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.findViewById<View>(R.id.btnArrowRight).performClick()
        assertEquals("Comedy", text(activity, R.id.cTitle))
        shadowOf(Looper.getMainLooper()).idle()
        list(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(url("movie/demo/secret/203.mp4"), played())
    }

    @Test
    fun aSeriesPlaysTheChosenEpisodeWithItsSeasonInTheHeader() {
        panel()
        val activity = launch("what" to "series", "contentUrl" to "3021", "contentFormat" to "mkv",
            "selectedCatSeason" to 1, "seriesId" to "301").get()
        waitFor { text(activity, R.id.cTitle).isNotEmpty() }
        assertEquals("Season 2", text(activity, R.id.cTitle))
        assertEquals(url("series/demo/secret/3021.mkv"), played())
        assertEquals(1, list(activity).adapter!!.itemCount)
    }

    @Test
    fun backHidesTheControllerThenLeavesToThePreview() {
        val activity = live("101", "fromTvPreview" to true)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, list(activity).visibility)
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, list(activity).visibility)
        assertFalse(activity.isFinishing)
        key(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        assertEquals(PreviewTVActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theLastLiveSelectionIsSaved() {
        val controller = launch("what" to "live", "contentUrl" to "101", "contentFormat" to "ts", "selectedCatSeason" to 1)
        key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN)
        controller.pause()
        assertArrayEquals(arrayOf(1, 1), PreferenceHelper.getLastValues(context))
    }

    @Test
    fun aStreamThatCannotBeOpenedShowsAMessage() {
        ShadowMediaPlayer.setMediaInfoProvider { null }
        val activity = live()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playerMessage).visibility)
        assertFalse(activity.isFinishing)
    }
}
