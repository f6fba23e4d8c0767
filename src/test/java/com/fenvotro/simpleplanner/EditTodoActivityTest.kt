/*
 * Launches EditTodoActivity with a task's fields as extras, checks that the title and checkbox
 * show them, then saves an edited title and reads the result bundle. Only the title may change in
 * the result: the id, description, done flag and both dates must come back exactly as they were
 * passed in. The background preference is set to the system default first, so the night-mode
 * assertion sees how this screen treats that choice.
 */
package com.fenvotro.simpleplanner

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AppCompatDelegate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class EditTodoActivityTest : ScreenTest() {

    @Test
    fun showsTheExtrasAndReturnsTheTaskBundle() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("background", app.getString(R.string.system_default)).commit()
        val intent = Intent(app, EditTodoActivity::class.java)
            .putExtra("_id", 7L).putExtra("title", "Old note").putExtra("description", "text")
            .putExtra("checked", true).putExtra("created_at", 20240305).putExtra("done_at", 20240309)
        val edit = launch(EditTodoActivity::class.java, intent)
        idle()
        assertEquals("Old note", edit.findViewById<EditText>(R.id.edit_title).text.toString())
        assertTrue(edit.findViewById<CheckBox>(R.id.check_status).isChecked)
        // its own choice: anything but light is dark (MainActivity follows the system here)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        edit.findViewById<EditText>(R.id.edit_title).setText("New note")
        shadowOf(edit).clickMenuItem(R.id.save)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val result = shadowOf(edit).resultIntent.extras!!
        assertEquals(7L, result.getLong("_id"))
        assertEquals("New note", result.getString("title"))
        assertEquals("text", result.getString("description"))
        assertEquals(true, result.getBoolean("checked"))
        assertEquals(20240305, result.getInt("created_at"))
        assertEquals(20240309, result.getInt("done_at"))
    }
}
