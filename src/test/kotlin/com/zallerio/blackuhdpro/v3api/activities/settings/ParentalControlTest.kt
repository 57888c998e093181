/*
 * Drives the parental control screen through its password dialog, the category lock lists and the
 * password update form. With no stored password, opening shows a dialog that creates one from two
 * fields; with one stored, the dialog asks for it once and cancel finishes the screen. After
 * unlocking, listTypes rows 0, 1 and 2 fill listsCats with live, series and movie categories as
 * checkable rows, and row 3 shows the password update form. Lock results are read from the
 * databases only after the activity has been destroyed.
 */
package com.zallerio.blackuhdpro.v3api.activities.settings

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built but not set up, so each test can store a password and seed categories before open
     * creates the screen.
     */
    private val controller = Robolectric.buildActivity(ParentalControl::class.java)
    /**
     * A getter, so every use reads the controller's activity.
     */
    private val screen get() = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after setup lets the dialog fragment's commit finish, otherwise dialog could not find
     * it by tag.
     */
    private fun open(): ParentalControl = screen.also { controller.setup(); idle() }

    /**
     * Fails with a cast or null error when no password dialog fragment with tag "dialogPassword"
     * is showing.
     */
    private fun dialog() = (screen.supportFragmentManager.findFragmentByTag("dialogPassword") as DialogFragment).dialog!!

    /** Types into the password dialog (the repeat field only when given) and presses its action. */
    private fun enter(password: String, repeat: String? = null) {
        dialog().findViewById<EditText>(ViewIds.fieldNewPassword).setText(password)
        repeat?.let { dialog().findViewById<EditText>(ViewIds.fieldRepeatPassword).setText(it) }
        dialog().findViewById<Button>(ViewIds.btnDialogActionPassword).performClick()
        idle()
    }

    /**
     * A RecyclerView has no size until measured, so it is measured and laid out at 1000 by 1000
     * pixels first; only then does findViewHolderForAdapterPosition return bound rows.
     */
    private fun row(list: Int, position: Int): View = screen.findViewById<RecyclerView>(list).run {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 1000)
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Compares the latest toast with the string resource, so wording changes in resources do not
     * break the tests.
     */
    private fun toast(id: Int) = assertEquals(context.getString(id), ShadowToast.getTextOfLatestToast())

    @Test
    fun firstUseCreatesThePasswordRefusingEmptyOrDifferingEntries() {
        open()
        enter("", "")
        toast(R.string.pc_password_update_error)
        enter("1234", "4321")
        assertNull(PreferenceHelper.getPassword(context))
        assertTrue(dialog().isShowing)
        enter(" 1234", "1234 ")
        assertEquals("1234", PreferenceHelper.getPassword(context))
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.listsCats).visibility)
    }

    @Test
    fun laterUseAsksForThePasswordRefusingAWrongOneAndCancelLeaves() {
        // A wrong password toasts error_2 and leaves the dialog up; cancel then finishes the
        // screen.
        PreferenceHelper.setPassword(context, "1234")
        open()
        enter("4321")
        toast(R.string.pc_password_update_error_2)
        assertTrue(dialog().isShowing)
        dialog().findViewById<Button>(ViewIds.btnDialogActionCancel).performClick()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun locksAndUnlocksCategoriesOfEachTypeWhenTheScreenCloses() {
        val db = DbHandler(context)
        val series = SeriesDatabase(context)
        db.replaceContent("live", listOf(Category("1", "News"), Category("2", "Sport", 1)), emptyList())
        series.replaceContent(listOf(Category("3", "Crime"), Category("4", "Comedy", 1)), emptyList())
        db.replaceContent("movie", listOf(Category("5", "Drama"), Category("6", "Kids", 1)), emptyList())
        PreferenceHelper.setPassword(context, "1234")
        open()
        enter("1234")
        for (type in 0..2) {
            row(ViewIds.listTypes, type).performClick()
            assertTrue((row(ViewIds.listsCats, 1) as CheckedTextView).isChecked)
            row(ViewIds.listsCats, 0).performClick()
            row(ViewIds.listsCats, 1).performClick()
            assertTrue((row(ViewIds.listsCats, 0) as CheckedTextView).isChecked)
        }
        // The checks below only hold once the screen has gone through pause, stop and destroy.
        controller.pause().stop().destroy()
        // The true queries return the second category of each type, ids 2, 4 and 6, with live also
        // listing "fav".
        assertEquals(listOf("fav", "2"), db.getCategories(true).map { it.liveStreamCategoryID })
        assertEquals(listOf("4"), series.getCategories(true).map { it.liveStreamCategoryID })
        assertEquals(listOf("6"), db.getLockingVODCategories(true).map { it.liveStreamCategoryID })
    }

    private fun update(current: String) {
        // The new and repeat fields both get 5678, so only the current password decides whether
        // the update succeeds.
        mapOf(ViewIds.fieldCurrentPassword to current, ViewIds.fieldNewPassword to "5678", ViewIds.fieldRepeatPassword to "5678")
            .forEach { (field, text) -> screen.findViewById<EditText>(field).setText(text) }
        screen.findViewById<Button>(ViewIds.btnUpdatePassword).performClick()
    }

    @Test
    fun changesThePasswordRefusingAWrongCurrentOne() {
        PreferenceHelper.setPassword(context, "1234")
        open()
        enter("1234")
        // Row 3 of listTypes shows the update form instead of a category list.
        row(ViewIds.listTypes, 3).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.layoutPasswordUpdate).visibility)
        update("0000")
        toast(R.string.pc_password_update_error)
        assertEquals("1234", PreferenceHelper.getPassword(context))
        update("1234")
        assertEquals("5678", PreferenceHelper.getPassword(context))
    }
}
