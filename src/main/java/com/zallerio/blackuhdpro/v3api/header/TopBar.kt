/*
 * Builds an activity's header bar. The constructor looks up the header views inside the logo
 * container and sets up the click, editor, touch, focus and hover handlers. Public methods show a
 * title, enable a refresh action and run a clock. Search text is trimmed and lowercased, then
 * passed to a results screen as an intent extra. The clock is a background thread that posts an
 * update to the UI thread every second. startClock replaces the stored thread without interrupting
 * an earlier one, so it should be paired with stopClock or releaseClock.
 */
package com.zallerio.blackuhdpro.v3api.header

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.activities.ActivitySearchResult
import com.zallerio.blackuhdpro.v3api.player.FocusAnimator
import com.zallerio.blackuhdpro.v3api.player.TimeFormatter
import com.zallerio.blackuhdpro.view.activity.ImportStreamsActivity
import com.zallerio.blackuhdpro.view.activity.SettingsActivity
import com.br.cstecp2p.R
import java.util.Locale

class TopBar(
    val activity: Activity,
    tv: Boolean = false,
    timeSettingsSearch: Boolean = true
) {

    /**
     * Every later lookup searches only inside this container, so the layout must nest these ids
     * under it. A missing id fails when the class is built, because each property has a non-null
     * type.
     */
    private val logoContainer: RelativeLayout =activity.findViewById(ViewIds.containerLogo)
    private val layoutLive: LinearLayout = logoContainer.findViewById(ViewIds.containerLive)
    private val layoutSettings: LinearLayout = logoContainer.findViewById(ViewIds.containerSettings)
    private val imageLogo: ImageView = logoContainer.findViewById(ViewIds.imageLogo)
    private val auxBackButton: ImageButton = logoContainer.findViewById(ViewIds.btnAuxBack)
    private val searchField: EditText = logoContainer.findViewById(ViewIds.fieldSearch)
    private val settingsButton: ImageButton = logoContainer.findViewById(ViewIds.btnSettings)
    private val textTime: TextView = logoContainer.findViewById(ViewIds.textTime)
    private val textDate: TextView = logoContainer.findViewById(ViewIds.textDate)
    private val textTitle: TextView = logoContainer.findViewById(ViewIds.title)
    private val refreshButton: ImageButton = logoContainer.findViewById(ViewIds.btnRefresh)

    var listener: TopBarListener? = null

    private var clockThread: Thread? = null
    private var titleResId: Int = 0

    init {
        auxBackButton.setOnClickListener {
            // With no listener, the activity's own back handling runs. A listener replaces it
            // completely.
            if (listener == null) activity.onBackPressed() else listener?.onBackPressed()
        }

        if (!tv) layoutLive.visibility = View.GONE

        // When this is false, the whole settings block is hidden. None of the search, settings or
        // focus-order wiring below is installed.
        if (!timeSettingsSearch) {
            layoutSettings.visibility = View.GONE
        } else {
            searchField.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { startSearch(activity); true } else false
            }
            // A tap on the right-hand compound drawable starts the search
            searchField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Index 2 is the right drawable, in left, top, right, bottom order.
                    val drawable = searchField.compoundDrawables[2]
                    // Example: with a field 400 wide and a drawable 48 wide, an ACTION_UP at x 352
                    // or more counts as a tap on the icon. Returning true consumes that touch.
                    // Other touches return false so normal text editing still happens.
                    if (event.x >= searchField.width - drawable.bounds.width()) {
                        startSearch(activity)
                        return@setOnTouchListener true
                    }
                }
                false
            }

            settingsButton.setOnClickListener {
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }

            // D-pad moves from back and from refresh lead to settings. This is set only while the
            // settings block is shown.
            auxBackButton.nextFocusRightId = R.id.btnSettings
            refreshButton.nextFocusLeftId = R.id.btnSettings
        }

        auxBackButton.setOnFocusChangeListener { v, hasFocus ->
            FocusAnimator.animateFocus(v, hasFocus)
            listener?.onFocusChanged()
        }
        // Hover moves focus to the button, which triggers the focus animation. Returning false
        // lets the hover event continue to other handlers.
        auxBackButton.setOnHoverListener { v, event ->
            if (event.action == MotionEvent.ACTION_HOVER_ENTER) v.requestFocus()
            false
        }

        settingsButton.setOnFocusChangeListener { v, hasFocus ->
            FocusAnimator.animateFocus(v, hasFocus)
            listener?.onFocusChanged()
        }
        settingsButton.setOnHoverListener { v, event ->
            if (event.action == MotionEvent.ACTION_HOVER_ENTER) v.requestFocus()
            false
        }

        refreshButton.setOnFocusChangeListener { v, hasFocus ->
            FocusAnimator.animateFocus(v, hasFocus)
            listener?.onFocusChanged()
        }
        refreshButton.setOnHoverListener { v, event ->
            if (event.action == MotionEvent.ACTION_HOVER_ENTER) v.requestFocus()
            false
        }

        // Draws the logo above sibling views that overlap it.
        imageLogo.bringToFront()
    }

    private fun startSearch(activity: Activity) {
        // Example: "  News " becomes "news". An empty or blank query starts nothing.
        val query = searchField.text.toString().trim().lowercase(Locale.getDefault())
        if (query.isNotEmpty()) {
            val intent = Intent(activity, ActivitySearchResult::class.java)
            intent.putExtra("searchQuery", query)
            activity.startActivity(intent)
        }
    }

    private fun updateClock() {
        textTime.text = TimeFormatter.getTime()
        textDate.text = TimeFormatter.getDate()
    }

    fun setTitle(resId: Int) {
        textTitle.setText(resId)
        textTitle.visibility = View.VISIBLE
        titleResId = resId
    }

    fun enableRefresh() {
        // Each call replaces the earlier click listener. The flags tell the import screen to also
        // import the EPG.
        refreshButton.setOnClickListener {
            activity.startActivity(Intent(activity, ImportStreamsActivity::class.java).apply {
                putExtra("justExit", false)
                putExtra("doImportEpgToo", true)
            })
        }
        refreshButton.visibility = View.VISIBLE
    }

    fun setLogoVisibility(visibility: Int) {
        logoContainer.visibility = visibility
    }

    fun bringViewsToFront() {
        auxBackButton.bringToFront()
        imageLogo.bringToFront()
    }

    fun startClock() {
        // The thread sleeps before its first update, so this call fills the clock right away.
        updateClock()
        clockThread = object : Thread() {
            override fun run() {
                try {
                    // An interrupt during sleep throws InterruptedException, which is caught to
                    // end the thread. An interrupt between sleeps ends the loop through
                    // isInterrupted.
                    while (!isInterrupted) {
                        sleep(1000)
                        activity.runOnUiThread { updateClock() }
                    }
                } catch (_: InterruptedException) { }
            }
        }
        clockThread?.start()
    }

    fun stopClock() {
        // Clearing the reference lets a later startClock begin a fresh thread. releaseClock does
        // exactly the same.
        clockThread?.interrupt()
        clockThread = null
    }

    fun releaseClock() {
        clockThread?.interrupt()
        clockThread = null
    }

    interface TopBarListener {
        fun onFocusChanged()
        fun onBackPressed()
    }

}
