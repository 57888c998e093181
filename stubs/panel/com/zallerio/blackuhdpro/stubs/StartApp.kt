// The start command (README): runs the app on the host under Robolectric against the panel stand-in.
package com.zallerio.blackuhdpro.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.view.activity.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Saves a PanelServer's address as account demo/secret, builds HomeActivity under Robolectric,
 * prints its shown fields and non-blank texts, then stops the server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = PanelServer()
        val url = server.start()
        try {
            PreferenceHelper.saveAccount(RuntimeEnvironment.getApplication(), url, "demo", "secret")
            println("Panel stand-in at $url; account demo / secret")
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            println("The home screen shows:")
            show(home.window.decorView)
        } finally {
            server.stop()
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("  [field] ${view.hint ?: ""} ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("  ${if (view.isClickable) "[button] " else ""}${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
