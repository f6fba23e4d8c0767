/*
 * Shows the settings screen, applies the stored "background" choice as the app-wide night mode,
 * and offers two confirmation chains that delete tasks from the database. The activity sets the
 * mode before super.onCreate, keeps it current through a preference listener, and hosts a fragment
 * built from the settings XML. The fragment's click listeners open the first dialog of a chain.
 * Only the yes button of a chain's second dialog touches the database, through a new helper that
 * is closed after its one write.
 */
package com.fenvotro.simpleplanner

import android.content.SharedPreferences
import android.database.SQLException
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.fenvotro.simpleplanner.database.TaskDatabaseHelper
import com.fenvotro.simpleplanner.database.TaskTable

class SettingsActivity : AppCompatActivity() {

    // Held here, since SharedPreferences keeps its listeners only weakly.
    private val backgroundListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "background") {
            // Changes to any other key are ignored, so editing other settings never reapplies the
            // night mode.
            setBackground(sharedPreferences)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Applied before super.onCreate so the activity is first set up with the chosen mode
        // already in place.
        setBackground(prefs)

        super.onCreate(savedInstanceState)

        // From here on, changing the background preference in the fragment below reaches
        // setBackground at once.
        prefs.registerOnSharedPreferenceChangeListener(backgroundListener)

        setContentView(R.layout.activity_settings)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setBackground(prefs: SharedPreferences) {
        // A missing preference falls back to the light string and so to MODE_NIGHT_NO. A stored
        // value that matches neither the light nor the dark string follows the system setting.
        when (prefs.getString("background", getString(R.string.light))) {
            getString(R.string.light) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            getString(R.string.dark) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Every item is reported as handled, even ones other than the up arrow, which acts as
        // back.
        if (item.itemId == android.R.id.home)
        {
            super.onBackPressed()
        }
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)

            // Both keys must exist in R.xml.settings, or the !! below throws while the screen is
            // being built.
            val deleteDone: Preference? = findPreference(getString(R.string.key_delete_done))
            deleteDone!!.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                openDeleteDialog(11)
                true
            }

            val deleteAll: Preference? = findPreference(getString(R.string.key_delete_all))
            deleteAll!!.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                openDeleteDialog(1)
                true
            }
        }

        /**
         * Builds one dialog per step. Steps 1 and 11 show a first warning whose yes opens step 2
         * or step 12. Those steps show a second warning whose yes runs the deletion. No only
         * closes the dialog. An askCode outside these four gives a dialog with just a title and a
         * no button.
         */
        private fun openDeleteDialog(askCode: Int) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(R.string.delete_dialog)
            builder.setNegativeButton(R.string.no) { dialog, id ->
            }
            when (askCode) {
                1 -> {
                    builder.setMessage(R.string.settings_delete_1)
                    builder.setPositiveButton(
                        R.string.yes
                    ) { dialog, id ->
                        openDeleteDialog(2)
                    }
                }
                2 -> {
                    builder.setMessage(R.string.settings_delete_2)
                    builder.setPositiveButton(
                        R.string.yes
                    ) { dialog, id ->
                        deleteAll()
                    }
                }
                11 -> {
                    builder.setMessage(R.string.settings_delete_11)
                    builder.setPositiveButton(
                        R.string.yes
                    ) { dialog, id ->
                        openDeleteDialog(12)
                    }
                }
                12 -> {
                    builder.setMessage(R.string.settings_delete_12)
                    builder.setPositiveButton(
                        R.string.yes
                    ) { dialog, id ->
                        deleteDone()
                    }
                }
            }
            builder.show()
        }

        private fun deleteAll() {
            val helper = TaskDatabaseHelper(requireActivity())
            val database = try {
                helper.writableDatabase
            } catch (e: SQLException) {
                // A database that cannot be opened surfaces as an Error that carries the localized
                // message.
                throw Error(getString(R.string.database_error))
            }
            // The helper is closed only after reset has used the open database.
            TaskTable.reset(database)
            helper.close()
        }

        private fun deleteDone() {
            val helper = TaskDatabaseHelper(requireActivity())
            val database = try {
                helper.writableDatabase
            } catch (e: SQLException) {
                throw Error(getString(R.string.database_error))
            }
            database.delete ("todo", "checked = 1", null)
            helper.close()
        }
    }
}
