/*
 * Publishes values on the Remote Config test server and checks what the screens make of them. A
 * published latest_app_version leads MainActivity to a dialog whose buttons open the store page,
 * close it until the next start, or turn update_switch off for good. admob_banner_ads_enabled
 * decides whether the banner on the details and edit screens starts loading. Each test begins with
 * nothing published.
 */
package com.fenvotro.simpleplanner

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.EditText

import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.remoteconfig.RemoteConfigServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The update check and the banner ads, both driven by Remote Config values published on its server. */
class RemoteFlagsTest : ScreenTest() {

    /**
     * Without clearing, a value published in one test would still be served in the next.
     */
    @After
    fun withdraw() = RemoteConfigServer.clear()

    private lateinit var main: MainActivity

    /**
     * Starts a new MainActivity and reports whether its newest dialog is a showing update offer;
     * resetting ShadowDialog first keeps an earlier dialog from counting.
     */
    private fun updateOffered(): Boolean {
        ShadowDialog.reset()
        main = startMain()
        val dialog = ShadowDialog.getLatestDialog()
        return dialog != null && dialog.isShowing && alertTitle() == main.getString(R.string.update_title)
    }

    @Test
    fun newerVersionOffersTheStorePage() {
        // Publishing 36 leads to an offer, while 35, in noNewerVersionNoOffer, does not.
        RemoteConfigServer.publish("latest_app_version", "36")
        assertTrue(updateOffered())
        clickAlert(YES)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("market://details?id=com.fenvotro.simpleplanner"), view.data)
    }

    @Test
    fun laterAsksAgainIgnoreStopsTheCheck() {
        RemoteConfigServer.publish("latest_app_version", "36")
        assertTrue(updateOffered())
        clickAlert(NO)
        assertFalse(latestAlert().isShowing)
        // NO only closed the dialog, so the next start offers the update again.
        assertTrue(updateOffered())
        clickAlert(CANCEL)
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // CANCEL, the neutral button, stores update_switch as false, and with it off no later
        // start offers the update.
        assertFalse(prefs.getBoolean("update_switch", true))
        assertFalse(updateOffered())
    }

    @Test
    fun noNewerVersionNoOffer() {
        assertFalse(updateOffered())
        RemoteConfigServer.publish("latest_app_version", "35")
        assertFalse(updateOffered())
    }

    @Test
    fun bannerLoadsOnDetailsAndEditOnlyWhenTheFlagIsOn() {
        val main = startMain()
        main.list.performItemClick(main.list.getChildAt(0), 0, 0)
        assertFalse(main.openChild(DetailsActivity::class.java).second.findViewById<AdView>(R.id.adView).isLoading)

        RemoteConfigServer.publish("admob_banner_ads_enabled", "true")
        main.list.performItemClick(main.list.getChildAt(0), 0, 0)
        val details = main.openChild(DetailsActivity::class.java).second
        assertTrue(details.findViewById<AdView>(R.id.adView).isLoading)
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val edit = main.openChild(EditTaskActivity::class.java).second
        assertTrue(edit.findViewById<AdView>(R.id.adView).isLoading)
        // saving logs save_task through an analytics instance of the started MainActivity
        edit.findViewById<EditText>(R.id.edit_title).setText("With ads")
        shadowOf(edit).clickMenuItem(R.id.save)
        assertTrue(edit.isFinishing)
    }
}
