/*
 * Wires each home button to an Intent built once in onCreate, and ties the TopBar clock to the
 * lifecycle: it starts in onResume, stops in onPause and is released in onDestroy. Back only opens
 * the dialog, and the screen finishes only through onExitConfirmed.
 */
package com.zallerio.blackuhdpro.view.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.v3api.activities.ListTVActivity
import com.zallerio.blackuhdpro.v3api.activities.PreviewTVActivity
import com.zallerio.blackuhdpro.v3api.activities.VodSeriesListActivity
import com.zallerio.blackuhdpro.v3api.c.ExitDialog
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder

/**
 * The launcher screen: opens live TV (grid or preview), movies, series and settings, and asks
 * through ExitDialog before it closes.
 */
class HomeActivity : AppCompatActivity(), ExitDialog.OnExitListener {

    private lateinit var logoView: TopBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // logoView must be set here, because onResume, onPause and onDestroy read it and a
        // lateinit read before that throws.
        logoView = TopBar(this)
        logoView.enableRefresh()
        open(R.id.btnHomeLive, Intent(this, ListTVActivity::class.java))
        // The live format is read only once, so an output format saved later reaches this button
        // only when the activity is created again.
        open(R.id.btnHomePreview, Intent(this, PreviewTVActivity::class.java)
            .putExtra("what", "live")
            .putExtra("contentFormat", StreamUrlBuilder.getContentFormat(this)))
        // Movies and series share one list screen, told apart by action 0 and 1.
        open(R.id.btnHomeMovies, Intent(this, VodSeriesListActivity::class.java).putExtra("action", 0))
        open(R.id.btnHomeSeries, Intent(this, VodSeriesListActivity::class.java).putExtra("action", 1))
        open(R.id.btnHomeSettings, Intent(this, SettingsActivity::class.java))
        findViewById<Button>(R.id.btnHomeLive).requestFocus()
    }

    private fun open(buttonId: Int, intent: Intent) {
        // Every click starts the same Intent instance.
        findViewById<Button>(buttonId).setOnClickListener { startActivity(intent) }
    }

    override fun onBackPressed() {
        ExitDialog().show(supportFragmentManager, ExitDialog::class.java.simpleName)
    }

    override fun onExitConfirmed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        logoView.startClock()
    }

    override fun onPause() {
        // The clock stops before super.onPause, the reverse of onResume, which starts it after
        // super.
        logoView.stopClock()
        super.onPause()
    }

    override fun onDestroy() {
        logoView.releaseClock()
        super.onDestroy()
    }
}
