package com.zallerio.blackuhdpro.view.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.stubs.PanelServer
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ImportStreamsActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = PanelServer()

    @After
    fun stopServer() = server.stop()

    /** Runs the import until it opens the next screen or shows its failure (at most 10 s). */
    private fun runImport(): ImportStreamsActivity {
        val intent = Intent(context, ImportStreamsActivity::class.java).putExtra("justExit", false).putExtra("doImportEpgToo", true)
        // setup() takes the activity through create, start, resume and visible, so whatever it
        // launches in those callbacks is already under way before polling begins.
        val activity = Robolectric.buildActivity(ImportStreamsActivity::class.java, intent).setup().get()
        val failure = activity.findViewById<View>(R.id.btnImportSettings)
        val end = System.currentTimeMillis() + 10_000
        // Sleeping lets any background work advance, and idling the main looper then runs what it
        // has posted. Hitting the 10 s limit is not asserted here; it surfaces as a failed
        // assertion in the caller.
        while (!activity.isFinishing && failure.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun importFillsTheListsTheScreensRead() {
        PreferenceHelper.saveAccount(context, server.start(), "demo", "secret")
        val activity = runImport()

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val db = DbHandler(context)
        // The "fav" entry is expected ahead of the served live categories 1, 2 and 3.
        assertEquals(listOf("fav", "1", "2", "3"), db.getCategories(false).map { it.liveStreamCategoryID })
        assertEquals(listOf("Sport One", "Sport Two"), db.getStreams("2", "live").map { it.name }.sorted())
        assertEquals(listOf("10", "11"), db.getLockingVODCategories(false).map { it.liveStreamCategoryID })
        assertEquals(listOf("Fast Road", "Night Chase"), db.getStreams("10", "movie").map { it.name }.sorted())
        val now = Date()
        // PanelServer counts guide times in minutes from the moment it answers, so the entry with
        // start ≤ now < end exists whenever the test runs; single fails if none or several match.
        assertEquals("News Hour", db.getEpg("news.one").single { !it.start.after(now) && it.end.after(now) }.title)
        db.close()
        val seriesDb = SeriesDatabase(context)
        assertEquals(listOf("20", "21"), seriesDb.getCategories(false).map { it.liveStreamCategoryID })
        assertEquals(listOf("Harbour Town", "Old Mill"), seriesDb.getAllSeriesByCategory("20").map { it.name }.sorted())
        seriesDb.close()
        assertEquals(listOf("ts", "m3u8"), PreferenceHelper.getOutputFormats(context))
    }

    @Test
    fun refusedLoginKeepsTheOldLists() {
        val db = DbHandler(context)
        // These rows are seeded before the refused login so that the last assertion can show the
        // import left them in place.
        db.replaceContent("live", listOf(Category("9", "Old")), listOf(Channel("900", "Old One", null, "ts", 1, 0, null, null, "9")))
        PreferenceHelper.saveAccount(context, server.start(), "demo", "wrong")
        val activity = runImport()

        assertEquals(context.getString(R.string.import_login_refused), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(listOf("Old One"), db.getStreams("9", "live").map { it.name })
        db.close()
    }

    @Test
    fun unreachableServerShowsAMessage() {
        // Starting and then stopping the server gives an address on which nothing listens.
        val address = server.start()
        server.stop()
        PreferenceHelper.saveAccount(context, address, "demo", "secret")
        runImport()

        assertEquals(context.getString(R.string.import_unreachable), ShadowToast.getTextOfLatestToast())
    }
}
