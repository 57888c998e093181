/*
 * Types an account into SettingsActivity's fields, presses save and checks the outcome. That is
 * either a refusal toast with no server stored, or the values read back afterwards: the normalised
 * server, the credentials, the chosen player under the selectedPlayer preferences and the time
 * format from PreferenceHelper.
 */
package com.zallerio.blackuhdpro.view.activity

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * This is a field initializer, so each test method gets its own freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun fill(server: String, username: String) {
        activity.findViewById<EditText>(R.id.fieldServer).setText(server)
        activity.findViewById<EditText>(R.id.fieldUsername).setText(username)
        activity.findViewById<EditText>(R.id.fieldPassword).setText("secret")
    }

    @Test
    fun emptyServerIsRefused() {
        // A server of only spaces is expected to count as missing.
        fill("  ", "demo")
        activity.findViewById<Button>(R.id.btnSave).performClick()

        assertEquals(activity.getString(R.string.settings_account_missing), ShadowToast.getTextOfLatestToast())
        assertNull(PreferenceHelper.getServer(activity))
    }

    @Test
    fun savesTheAccountAndThePlayer() {
        fill("127.0.0.1:8080/", "demo")
        activity.findViewById<RadioButton>(R.id.radioMx).performClick()
        activity.findViewById<RadioButton>(R.id.radioTime12).performClick()
        activity.findViewById<Button>(R.id.btnSave).performClick()

        assertEquals("http://127.0.0.1:8080", PreferenceHelper.getServer(activity))
        assertEquals("demo", PreferenceHelper.getUsername(activity))
        assertEquals("secret", PreferenceHelper.getAccountPassword(activity))
        val players = activity.getSharedPreferences("selectedPlayer", Context.MODE_PRIVATE)
        assertEquals(activity.getString(R.string.mx_player), players.getString("selectedPlayer", null))
        // Choosing radioTime12 is expected to store the pattern "hh".
        assertEquals("hh", PreferenceHelper.getTimeFormat(activity))
    }
}
