package com.fenvotro.simpleplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.common.GoogleApiAvailabilityLight

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Test helpers: drive the app's screens as a user and Android do. */

/** Closes each test's screens, so that no later night-mode change recreates them. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    /** Play services keeps its first read of the app's manifest for the JVM: make it here, not on a background thread between tests. */
    @Before
    fun readPlayServicesManifest() {
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication())
    }

    @After
    fun closeScreens() {
        // Reversed so a child closes before the screen that started it.
        started.reversed().forEach { it.close() }
        started.clear()
    }
}

/**
 * Filled by launch and emptied after each test by closeScreens.
 */
private val started = ArrayList<ActivityController<*>>()

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).also { started += it }.setup().visible().get().also { idle() }

fun setPref(key: String, value: Boolean) =
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit()

fun startMain() = launch(MainActivity::class.java)

fun idle() = ShadowLooper.idleMainLooper()

val MainActivity.list: ListView get() = findViewById(R.id.list)

/**
 * Reads the adapter, not the visible rows, so rows scrolled off still count.
 */
fun MainActivity.items(): List<ListElement> = (0 until list.adapter.count).map { list.adapter.getItem(it) as ListElement }

fun MainActivity.titles() = items().map { it.title }

/** What the database holds now, read as the list reads it. */
fun stored(activity: Activity) = CustomAdapter(activity).let { a -> (0 until a.count).map { a.getItem(it) } }

/** Long-presses the row and picks the context menu item with this label. */
fun MainActivity.contextMenu(position: Int, label: Int) {
    // getChildAt counts only visible children, so the position is shifted by the first visible
    // one.
    list.showContextMenuForChild(list.getChildAt(position - list.firstVisiblePosition))
    val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
    val labels = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
    // Picks by label rather than position, so reordering the menu does not change which item is
    // clicked.
    val index = labels.indexOf(getString(label))
    menu.listView.performItemClick(null, index, index.toLong())
    idle()
}

/** Starts the activity that this one asked for with startActivityForResult. */
fun <T : Activity> Activity.openChild(type: Class<T>): Pair<Intent, T> {
    val request = shadowOf(this).nextStartedActivityForResult
    // The child is launched with the very intent asked for, so its extras arrive as sent.
    assertEquals(type.name, request.intent.component!!.className)
    return request.intent to launch(type, request.intent)
}

/** Hands a finished child's result back to its caller, as Android does. */
fun Activity.handBack(request: Intent, caller: Activity) {
    assertTrue(isFinishing)
    // Passes the child's result code and intent to the caller's onActivityResult, then idles so
    // the caller's refresh has run.
    shadowOf(caller).receiveResult(request, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    idle()
}

fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

fun alertTitle() = latestAlert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun clickAlert(which: Int) {
    latestAlert().getButton(which).performClick()
    idle()
}

const val YES = DialogInterface.BUTTON_POSITIVE
const val NO = DialogInterface.BUTTON_NEGATIVE
/**
 * CANCEL is the neutral button, the third choice in the app's dialogs.
 */
const val CANCEL = DialogInterface.BUTTON_NEUTRAL
