/*
 * Checks the home screen's navigation buttons, its exit confirmation and its search field. Each
 * button is clicked and the started intent popped to verify the target screen and extras; back
 * shows ExitDialog, which is found by its class's simple name, and only its exit button finishes
 * the home screen. The search test runs on a 960 by 540 dp screen so the field has a real size and
 * the test can tap its text and its icon by position.
 */
package com.zallerio.blackuhdpro.view.activity

import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.v3api.activities.ActivitySearchResult
import com.zallerio.blackuhdpro.v3api.activities.ListTVActivity
import com.zallerio.blackuhdpro.v3api.activities.PreviewTVActivity
import com.zallerio.blackuhdpro.v3api.activities.VodSeriesListActivity
import com.zallerio.blackuhdpro.v3api.c.ExitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Clicks the button and returns the intent it started, or null when the click started nothing.
     */
    private fun clickAndNext(id: Int) = home.findViewById<Button>(id).performClick().let { shadowOf(home).nextStartedActivity }

    @Test
    fun eachEntryOpensItsScreen() {
        assertEquals(ListTVActivity::class.java.name, clickAndNext(R.id.btnHomeLive).component!!.className)
        val preview = clickAndNext(R.id.btnHomePreview)
        assertEquals(PreviewTVActivity::class.java.name, preview.component!!.className)
        assertEquals("live", preview.getStringExtra("what"))
        assertEquals("ts", preview.getStringExtra("contentFormat"))
        val movies = clickAndNext(R.id.btnHomeMovies)
        assertEquals(VodSeriesListActivity::class.java.name, movies.component!!.className)
        // Movies send action 0 and series action 1, the values VodSeriesListActivity reads.
        assertEquals(0, movies.getIntExtra("action", -1))
        assertEquals(1, clickAndNext(R.id.btnHomeSeries).getIntExtra("action", -1))
        assertEquals(SettingsActivity::class.java.name, clickAndNext(R.id.btnHomeSettings).component!!.className)
        home.findViewById<android.view.View>(R.id.btnRefresh).performClick()
        val refresh = shadowOf(home).nextStartedActivity
        assertEquals(ImportStreamsActivity::class.java.name, refresh.component!!.className)
        // Refresh opens the import screen and also asks it to import EPG data.
        assertTrue(refresh.getBooleanExtra("doImportEpgToo", false))
    }

    @Test
    fun backAsksBeforeExitAndExitClosesTheApp() {
        home.onBackPressed()
        ShadowLooper.idleMainLooper()
        val dialog = home.supportFragmentManager.findFragmentByTag(ExitDialog::class.java.simpleName) as ExitDialog
        assertFalse(home.isFinishing)
        dialog.dialog!!.findViewById<Button>(R.id.deExit).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun searchOpensTheResultScreenWithTheQueryFromTheKeyboardOrTheIcon() {
        val field = home.findViewById<EditText>(R.id.fieldSearch)
        field.setText("  Matrix ")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val search = shadowOf(home).nextStartedActivity
        assertEquals(ActivitySearchResult::class.java.name, search.component!!.className)
        // The query is trimmed and lowercased: "  Matrix " becomes "matrix".
        assertEquals("matrix", search.getStringExtra("searchQuery"))

        val at = IntArray(2).also { field.getLocationInWindow(it) }
        // Sends a down and an up event at x pixels from the field's left edge, at its vertical
        // middle, in window coordinates.
        fun tap(x: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, (at[0] + x).toFloat(), (at[1] + field.height / 2).toFloat(), 0))
        }
        tap(field.width / 2) // on the text
        // A tap on the text only focuses the field, so no screen is started.
        assertNull(shadowOf(home).nextStartedActivity)
        tap(field.width - 2) // on the icon
        // A tap two pixels inside the right edge hits the icon and searches with the same trimmed,
        // lowercased query.
        assertEquals("matrix", shadowOf(home).nextStartedActivity.getStringExtra("searchQuery"))
    }
}
