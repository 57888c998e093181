/*
 * Robolectric tests for ListTVActivity, which is the category and channel grid, and for
 * PreviewTVActivity. setUp seeds four channels in three categories; the third category, created
 * with a third argument of 1, is left out of the category list and needs the password. Helpers
 * idle the main looper after each lookup or click so adapter changes are applied before rows are
 * read. The tests cover category switching by arrows and rows and opening ActivityPlayer or MX
 * Player according to "selectedPlayer". They also cover the password dialog, favourites by long
 * press, preview playback with its guide, and the selection coming back on return.
 */
package com.zallerio.blackuhdpro.v3api.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single handle serves the helpers and the tests; it is never closed here.
     */
    private val db = DbHandler(context)
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        PreferenceHelper.saveAccount(context, "http://127.0.0.1:9", "demo", "secret")
        db.replaceContent("live", listOf(Category("1", "News"), Category("2", "Sports"), Category("3", "Late", 1)), listOf(
            Channel("101", "News One", "http://127.0.0.1:9/one.png", "ts", 1, 0, "news.one", null, "1"),
            Channel("102", "News Two", null, "ts", 2, 0, null, null, "1"),
            Channel("201", "Sport One", null, "ts", 3, 0, null, null, "2"),
            Channel("301", "Late Show", null, "ts", 4, 0, null, null, "3")))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The main looper is idled before the list is returned, so pending adapter updates have
     * landed.
     */
    private fun list(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).also { idle() }

    private fun row(activity: Activity, id: Int, position: Int): View =
        list(activity, id).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Reads contentName from each row, which requires every position to have a bound view holder.
     */
    private fun names(activity: Activity, id: Int) = list(activity, id).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.contentName).text.toString() }
    }

    private fun click(view: View) = view.performClick().also { idle() }

    /**
     * Starts the grid with no extras; it opens on Favourites.
     */
    private fun grid(): ListTVActivity = Robolectric.buildActivity(ListTVActivity::class.java).setup().get().also { idle() }

    private fun preview(): ActivityController<PreviewTVActivity> = Robolectric.buildActivity(PreviewTVActivity::class.java,
        Intent(context, PreviewTVActivity::class.java).putExtra("what", "live").putExtra("contentFormat", "ts")).setup().also { idle() }

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun played() = shadowOf(players.last()).dataSource

    private fun live(id: String) = DataSource.toDataSource("http://127.0.0.1:9/live/demo/secret/$id.ts")

    /**
     * Finds a channel's uniqueId by category and name.
     */
    private fun uniqueId(category: String, name: String) = db.getStreams(category, "live").first { it.name == name }.uniqueId

    @Test
    fun arrowsAndClicksPickTheCategory() {
        val activity = grid()
        assertEquals(listOf("Favourites", "News", "Sports"), names(activity, R.id.listCats))
        assertEquals(emptyList<String>(), names(activity, R.id.listContent))
        click(activity.findViewById(R.id.buttonArrowRight))
        assertEquals(listOf("News One", "News Two"), names(activity, R.id.listContent))
        click(activity.findViewById(R.id.buttonArrowRight))
        click(activity.findViewById(R.id.buttonArrowRight))
        assertEquals(listOf("Sport One"), names(activity, R.id.listContent))
        click(row(activity, R.id.listCats, 1))
        assertEquals(listOf("News One", "News Two"), names(activity, R.id.listContent))
        click(activity.findViewById(R.id.buttonArrowLeft))
        click(activity.findViewById(R.id.buttonArrowLeft))
        assertEquals(emptyList<String>(), names(activity, R.id.listContent))
    }

    @Test
    fun clickPlaysInThePlayerOrInMxPlayer() {
        val activity = grid()
        click(row(activity, R.id.listCats, 2))
        click(row(activity, R.id.listContent, 0))
        val intent = started(activity)
        assertEquals(ActivityPlayer::class.java.name, intent.component!!.className)
        assertEquals("201", intent.getStringExtra("contentUrl"))
        assertEquals("live", intent.getStringExtra("what"))
        assertEquals("ts", intent.getStringExtra("contentFormat"))
        assertEquals(2, intent.getIntExtra("selectedCatSeason", -1))

        context.getSharedPreferences("selectedPlayer", Context.MODE_PRIVATE).edit()
            .putString("selectedPlayer", context.getString(R.string.mx_player)).commit()
        click(row(activity, R.id.listContent, 0))
        val mx = started(activity)
        assertEquals("com.mxtech.videoplayer.ad", mx.component!!.packageName)
        assertEquals("http://127.0.0.1:9/live/demo/secret/201.ts", mx.dataString)
    }

    @Test
    fun lockedChannelAsksForThePassword() {
        PreferenceHelper.setPassword(context, "1234")
        db.setFavourite(uniqueId("3", "Late Show"), true)
        val activity = grid()
        assertEquals(listOf("Late Show"), names(activity, R.id.listContent))
        click(row(activity, R.id.listContent, 0))
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ChannelBlockedDialog") as DialogFragment).dialog!!
        for (password in listOf("4321", "1234")) {
            assertNull(started(activity))
            dialog.findViewById<EditText>(R.id.password).setText(password)
            click(dialog.findViewById(R.id.action))
        }
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals("301", started(activity).getStringExtra("contentUrl"))
    }

    @Test
    fun longPressTogglesFavouritesAndFavouritesDropTheRow() {
        val activity = grid()
        click(activity.findViewById(R.id.buttonArrowRight))
        val one = uniqueId("1", "News One")
        row(activity, R.id.listContent, 0).performLongClick()
        assertTrue(db.isFavourite(one))
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        row(activity, R.id.listContent, 0).performLongClick()
        assertFalse(db.isFavourite(one))
        assertEquals("Deleted from favourites", ShadowToast.getTextOfLatestToast())

        db.setFavourite(uniqueId("1", "News Two"), true)
        click(activity.findViewById(R.id.buttonArrowLeft))
        assertEquals(listOf("News Two"), names(activity, R.id.listContent))
        row(activity, R.id.listContent, 0).performLongClick()
        assertEquals(emptyList<String>(), names(activity, R.id.listContent))
        assertTrue(db.getStreams("fav", "live").isEmpty())
    }

    @Test
    fun unfavouritingARowAboveTheChosenChannelKeepsThatChannelChosen() {
        db.setFavourite(uniqueId("1", "News One"), true)
        db.setFavourite(uniqueId("1", "News Two"), true)
        val activity = preview().get()
        click(row(activity, R.id.listCategories, 0))
        click(row(activity, R.id.listContent, 1))
        row(activity, R.id.listContent, 0).performLongClick()
        assertEquals(listOf("News Two"), names(activity, R.id.listContent))
        click(row(activity, R.id.listContent, 0))
        assertEquals("102", started(activity).getStringExtra("contentUrl"))
    }

    @Test
    fun previewPlaysTheChannelWithItsGuideAndSecondClickGoesFullScreen() {
        val now = System.currentTimeMillis()
        val minute = 60_000L
        db.replaceEpg(listOf(
            EpgEvent("news.one", "Early News", "Yesterday", Date(now - 60 * minute), Date(now - 10 * minute)),
            EpgEvent("news.one", "Morning News", "Headlines", Date(now - 10 * minute), Date(now + 20 * minute)),
            EpgEvent("news.one", "Weather", "Sun", Date(now + 20 * minute), Date(now + 30 * minute))))
        val activity = preview().get()
        click(row(activity, R.id.listCategories, 1))
        click(row(activity, R.id.listContent, 0))
        assertEquals(live("101"), played())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        assertEquals("News One", activity.findViewById<TextView>(R.id.channelName).text.toString())
        assertEquals("Morning News", activity.findViewById<TextView>(R.id.epgTitle).text.toString())
        assertEquals("Headlines", activity.findViewById<TextView>(R.id.desc).text.toString())
        assertEquals(3, list(activity, R.id.listEpg).adapter!!.itemCount)
        assertTrue(row(activity, R.id.listEpg, 1).isActivated)

        click(row(activity, R.id.listContent, 0))
        val intent = started(activity)
        assertEquals(ActivityPlayer::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("fromTvPreview", false))
        assertEquals("101", intent.getStringExtra("contentUrl"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lastSelectionComesBackOnReturn() {
        val first = preview()
        click(row(first.get(), R.id.listCategories, 1))
        click(row(first.get(), R.id.listContent, 1))
        first.pause().stop().destroy()

        val activity = preview().get()
        assertEquals(live("102"), played())
        assertEquals("News Two", activity.findViewById<TextView>(R.id.channelName).text.toString())
        assertTrue(row(activity, R.id.listCategories, 1).isActivated)
        assertTrue(row(activity, R.id.listContent, 1).isActivated)
    }
}
