package com.zallerio.blackuhdpro.view.activity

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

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
        assertEquals(0, movies.getIntExtra("action", -1))
        assertEquals(1, clickAndNext(R.id.btnHomeSeries).getIntExtra("action", -1))
        assertEquals(SettingsActivity::class.java.name, clickAndNext(R.id.btnHomeSettings).component!!.className)
        home.findViewById<android.view.View>(R.id.btnRefresh).performClick()
        val refresh = shadowOf(home).nextStartedActivity
        assertEquals(ImportStreamsActivity::class.java.name, refresh.component!!.className)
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
    fun searchOpensTheResultScreenWithTheQuery() {
        val field = home.findViewById<EditText>(R.id.fieldSearch)
        field.setText("  Matrix ")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val search = shadowOf(home).nextStartedActivity
        assertEquals(ActivitySearchResult::class.java.name, search.component!!.className)
        assertEquals("matrix", search.getStringExtra("searchQuery"))
    }
}
