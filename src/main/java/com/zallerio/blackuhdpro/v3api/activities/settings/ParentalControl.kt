/*
 * Lets the user lock content categories and change the parental password. On creation a password
 * dialog is shown, and its callbacks drive the screen. A set password is kept in savedPassword and
 * triggers loading of live, series and VOD category lists from two databases; cancel or skip shows
 * the password-change form instead. Picking a type in the type list swaps the matching category
 * list into one shared adapter, and on destroy all three lists are written back.
 */
package com.zallerio.blackuhdpro.v3api.activities.settings

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.adapter.settings.parental.CategoryAdapter
import com.zallerio.blackuhdpro.v3api.adapter.settings.parental.TypeAdapter
import com.zallerio.blackuhdpro.v3api.c.PasswordDialog
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.v3api.header.TopBar
import com.br.cstecp2p.R

class ParentalControl : AppCompatActivity(), TypeAdapter.TypeSelectListener, PasswordDialog.OnPasswordListener {

    private lateinit var header: TopBar
    private lateinit var tvVodDb: DbHandler
    private lateinit var seriesDb: SeriesDatabase
    /**
     * Set only in onPasswordSet, together with setupLists, so once it is initialized the databases
     * and categoryLists are initialized too.
     */
    private lateinit var savedPassword: String
    /**
     * Indexed by type position: 0 live, 1 series, 2 VOD. The type names array, showCategory and
     * verifySaved all rely on this order.
     */
    private lateinit var categoryLists: List<List<Category>>
    private lateinit var categoryAdapter: CategoryAdapter

    override fun onCategorySelected(position: Int) {
       showCategory(position)
    }

    override fun onTypeSelected(position: Int) {
        showCategory(position)
    }

    override fun onPasswordCancelled() {
        showPasswordForm()
    }

    override fun onPasswordSkipped() {
        showPasswordForm()
    }

    override fun onPasswordSet(password: String) {
        savedPassword = password
        setupLists()
    }

    override fun onCancelled() {
        onBackPressed()
    }

    /**
     * Opens the databases here rather than in onCreate, so nothing is loaded until the dialog
     * reports a password.
     */
    private fun setupLists() {
        tvVodDb = DbHandler(this)
        seriesDb = SeriesDatabase(this)
        val types = resources.getStringArray(R.array.pc_type_names)
        val typeAdapter = TypeAdapter(types)
        typeAdapter.setListener(this)
        findViewById<RecyclerView>(ViewIds.listTypes).adapter = typeAdapter

        val liveCategories = tvVodDb.getCategories(false)
        // Drops the first live category before it is displayed or saved; removeAt throws if
        // getCategories returns an empty list.
        liveCategories.removeAt(0)
        val vodCategories = tvVodDb.getLockingVODCategories(false)
        categoryLists = listOf(
                liveCategories,
                seriesDb.getCategories(false),
                vodCategories
        )
        categoryAdapter = CategoryAdapter()
        findViewById<RecyclerView>(ViewIds.listsCats).adapter = categoryAdapter

        // Runs last because a selection leads to showCategory, which needs categoryAdapter and
        // categoryLists to be set already.
        typeAdapter.selectPosition(0)
    }

    /**
     * Reuses one adapter for every type by replacing its items, and hides the password form so
     * only one of the two panels is visible.
     */
    private fun showCategory(position: Int) {
        categoryAdapter.setItems(categoryLists[position])

        findViewById<LinearLayout>(ViewIds.layoutPasswordUpdate).visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.listsCats).visibility = View.VISIBLE

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental_control)
        header = TopBar(this)
        header.setTitle(R.string.pc_title)
        findViewById<RecyclerView>(ViewIds.listTypes).setHasFixedSize(true)
        // The dialog answers through the OnPasswordListener callbacks above, which decide between
        // showing the category lists and showing the password form.
        PasswordDialog().show(supportFragmentManager, "dialogPassword")

    }

    override fun onDestroy() {
        header.releaseClock()
        // Saves the category lists while the screen is torn down, before super.onDestroy.
        verifySaved()
        super.onDestroy()
    }

    override fun onPause() {
        header.stopClock()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        header.startClock()
    }

    /**
     * Takes a View so the layout can bind it as a click handler. The password changes only when
     * all three trimmed fields are filled, the current one equals savedPassword and the new one is
     * typed identically twice; any other case shows the same error toast.
     */
    fun updatePassword(view: View) {

        val currentPass = findViewById<EditText>(ViewIds.fieldCurrentPassword).text.toString().trim()
        val newPass = findViewById<EditText>(ViewIds.fieldNewPassword).text.toString().trim()
        val repeatPass = findViewById<EditText>(ViewIds.fieldRepeatPassword).text.toString().trim()

        if (currentPass.isNotEmpty() && newPass.isNotEmpty() && repeatPass.isNotEmpty()) {
            if (currentPass == savedPassword && newPass == repeatPass) {
                PreferenceHelper.setPassword(this, newPass)

                findViewById<EditText>(ViewIds.fieldCurrentPassword).text.clear()
                findViewById<EditText>(ViewIds.fieldNewPassword).text.clear()
                findViewById<EditText>(ViewIds.fieldRepeatPassword).text.clear()
                findViewById<Button>(ViewIds.btnUpdatePassword).setText(R.string.pc_password_update_success)
                // Shows the success label for 1000 ms, then restores the normal label unless the
                // activity is finishing or, on API 17 and later where isDestroyed exists, already
                // destroyed.
                findViewById<Button>(ViewIds.btnUpdatePassword).postDelayed({
                   val finishing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) isFinishing || isDestroyed else isFinishing
                   if (!finishing) {
                       findViewById<Button>(ViewIds.btnUpdatePassword).setText(R.string.pc_update_password)
                   }
                }, 1000)
            } else {
               Toast.makeText(this, R.string.pc_password_update_error, Toast.LENGTH_LONG).show()
            }

        } else {
           Toast.makeText(this, R.string.pc_password_update_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun verifySaved() {
        // Without a password the lists were never loaded, so there is nothing to save. All three
        // saves run even if one fails, and a single toast reports any failure.
        if (::savedPassword.isInitialized) {
            val liveSaved = tvVodDb.saveCategories(categoryLists[0])
            val vodSaved = tvVodDb.saveVodCategories(categoryLists[2])
            val seriesSaved = seriesDb.saveCategories(categoryLists[1])
            if (!liveSaved || !vodSaved || !seriesSaved) {
                Toast.makeText(this, R.string.pc_all_saved_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showPasswordForm() {
        findViewById<RecyclerView>(ViewIds.listsCats).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.layoutPasswordUpdate).visibility = View.VISIBLE
    }


}
