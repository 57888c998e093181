/*
 * Shows ChannelBlockedDialog and PasswordDialog on a minimal host activity that implements both
 * listener interfaces and counts their callbacks. One test checks that only the stored password
 * unlocks and dismisses the blocked dialog; the other that cancelling the password dialog is
 * reported exactly once.
 */
package com.zallerio.blackuhdpro.v3api.c

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelBlockedDialogTest {

    /**
     * Counts how many times each callback ran; onPasswordSet is not counted because neither test
     * reaches it.
     */
    class Host : AppCompatActivity(), ChannelBlockedDialog.OnChannelBlockedListener, PasswordDialog.OnPasswordListener {
        var unlocked = 0
        var cancelled = 0
        override fun onUnlocked() { unlocked++ }
        override fun onPasswordSet(password: String) {}
        override fun onCancelled() { cancelled++ }
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    /**
     * Shows the fragment, idles so its dialog is created, and returns the platform Dialog for view
     * lookups.
     */
    private fun show(dialog: DialogFragment) = dialog.also {
        it.show(host.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
    }.dialog!!

    private fun press(dialog: android.app.Dialog, button: Int) {
        dialog.findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unlocksWithTheRightPasswordOnly() {
        PreferenceHelper.setPassword(host, "1234")
        val dialog = show(ChannelBlockedDialog())
        // The wrong password goes first, and the check at the top of the second pass shows it did
        // not unlock.
        for (password in listOf("4321", "1234")) {
            assertEquals(0, host.unlocked)
            dialog.findViewById<EditText>(ViewIds.password).setText(password)
            press(dialog, ViewIds.action)
        }
        // After the loop the wrong attempt's toast is still the latest, and only the right
        // password has unlocked and closed the dialog.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals(1, host.unlocked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun passwordDialogReportsCancelOnce() {
        press(show(PasswordDialog()), ViewIds.btnDialogActionCancel)
        assertEquals(1, host.cancelled)
    }
}
