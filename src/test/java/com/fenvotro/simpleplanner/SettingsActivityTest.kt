/*
 * Opens SettingsActivity the way a user does, from the drawer of a started MainActivity, and
 * checks its preference fragment. Every listed switch starts on and writes false under its key.
 * Two of the switches change how the list and the details screen show a task, and the background
 * list sets AppCompat's night mode. Both delete entries need two confirmations, and the about
 * entry shows the version. The drawer only starts an intent, so the helper launches that captured
 * intent itself and takes the fragment from the settings container.
 */
package com.fenvotro.simpleplanner

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.google.android.material.navigation.NavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsActivityTest : ScreenTest() {

    /**
     * performIdentifierAction runs the drawer menu item as a tap would.
     */
    private fun MainActivity.openFromDrawer(item: Int) =
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)

    private fun MainActivity.openSettings(): PreferenceFragmentCompat {
        openFromDrawer(R.id.nav_settings)
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = launch(SettingsActivity::class.java, intent)
        idle()
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    private fun alertMessage() = latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun eachSwitchWritesTheKeyTheCodeReads() {
        val settings = startMain().openSettings()
        val prefs = PreferenceManager.getDefaultSharedPreferences(settings.requireContext())
        // getBoolean with true as its fallback returns false only if the click stored false under
        // this very key, so a switch writing a different key fails here.
        for (key in listOf("shorten_title_switch", "live_search_switch", "done_at_bottom_switch", "show_done_switch",
                "description_search_switch", "show_date_switch", "update_switch")) {
            val switch = settings.findPreference<SwitchPreferenceCompat>(key)!!
            assertTrue(key, switch.isChecked)
            switch.performClick()
            assertFalse(key, prefs.getBoolean(key, true))
        }
    }

    @Test
    fun shortenTitleAndShowDateChangeTheScreens() {
        val main = startMain()
        val title = { main.list.getChildAt(0).findViewById<TextView>(R.id.task_title_main) }
        // While shorten_title_switch is on, the row title is single-line. Turning it off lets the
        // title wrap, and turning show_date_switch off hides the creation date on the details
        // screen.
        assertTrue(title().isSingleLine)
        val settings = main.openSettings()
        settings.findPreference<SwitchPreferenceCompat>("shorten_title_switch")!!.performClick()
        settings.findPreference<SwitchPreferenceCompat>("show_date_switch")!!.performClick()
        // idle lets the main screen apply the changed preferences before its first row is read
        // again.
        idle()
        assertFalse(title().isSingleLine)
        main.list.performItemClick(main.list.getChildAt(0), 0, 0)
        val details = main.openChild(DetailsActivity::class.java).second
        assertEquals(View.INVISIBLE, details.findViewById<View>(R.id.m_created_at).visibility)
    }

    @Test
    fun backgroundSwitchesTheNightMode() {
        val background = startMain().openSettings().findPreference<ListPreference>("background")!!
        // Setting value stores the choice, and the night mode must follow it: dark sets yes, light
        // sets no, and the system default follows the system.
        for ((choice, mode) in listOf(R.string.dark to AppCompatDelegate.MODE_NIGHT_YES,
                R.string.light to AppCompatDelegate.MODE_NIGHT_NO,
                R.string.system_default to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            background.value = background.context.getString(choice)
            idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun deleteDoneAndDeleteAllAskTwice() {
        val main = startMain()
        val settings = main.openSettings()
        val deleteDone = settings.findPreference<Preference>(main.getString(R.string.key_delete_done))!!
        val deleteAll = settings.findPreference<Preference>(main.getString(R.string.key_delete_all))!!

        // The first YES only brings up the second question, and NO there leaves all four tasks.
        deleteDone.performClick()
        assertEquals(main.getString(R.string.settings_delete_11), alertMessage())
        clickAlert(YES)
        assertEquals(main.getString(R.string.settings_delete_12), alertMessage())
        clickAlert(NO)
        assertEquals(4, stored(main).size)
        deleteDone.performClick()
        clickAlert(YES)
        clickAlert(YES)
        // Two YES answers delete only the done example, leaving 3 unchecked tasks.
        assertEquals(3, stored(main).size)
        assertFalse(stored(main).any { it.isChecked })

        deleteAll.performClick()
        assertEquals(main.getString(R.string.settings_delete_1), alertMessage())
        // For delete all, NO at the first question already cancels.
        clickAlert(NO)
        assertEquals(3, stored(main).size)
        deleteAll.performClick()
        clickAlert(YES)
        assertEquals(main.getString(R.string.settings_delete_2), alertMessage())
        clickAlert(YES)
        // Two YES answers on delete all empty the table.
        assertEquals(0, stored(main).size)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val main = startMain()
        main.openFromDrawer(R.id.nav_about)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = launch(AboutActivity::class.java, intent)
        assertEquals("Version 3.5", about.findViewById<TextView>(R.id.about_version).text.toString())
    }
}
