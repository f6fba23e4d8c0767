/*
 * Walks tasks through their jobs as a user would: creating one from the floating button, and
 * editing from the context menu or the details screen. It also marks tasks done from a row's
 * checkbox or from details, sets dates through date pickers, and deletes after a confirmation.
 * Each child screen is started from the request MainActivity or DetailsActivity recorded, and its
 * result is passed back with handBack before the list is read again. Dates are compared as
 * yyyyMMdd integers.
 */
package com.fenvotro.simpleplanner

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Paint
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TaskJobsTest : ScreenTest() {

    /**
     * Holds the current day as a yyyyMMdd integer, to compare with tasks marked done during a
     * test.
     */
    private val today = SimpleDateFormat("yyyyMMdd").format(Date()).toInt()

    /**
     * Sets both fields; the description defaults to empty.
     */
    private fun EditTaskActivity.type(title: String, description: String = "") {
        findViewById<EditText>(R.id.edit_title).setText(title)
        findViewById<EditText>(R.id.edit_description).setText(description)
    }

    /**
     * Clicking a date field opens a DatePickerDialog. Its month is 0-based, so month 2 is the
     * third month and is stored as 03 in the yyyyMMdd value.
     */
    private fun pickDate(field: TextView, year: Int, month: Int, day: Int) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun createFromTheFabAddsTheRow() {
        val main = startMain()
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val (request, edit) = main.openChild(EditTaskActivity::class.java)
        // Opened from the floating button, the edit screen carries the create title.
        assertEquals(main.getString(R.string.create), edit.title)
        edit.type("Buy milk", "two litres")
        edit.findViewById<CheckBox>(R.id.check_status).performClick()
        pickDate(edit.findViewById(R.id.m_created_at), 2024, 2, 5)
        pickDate(edit.findViewById(R.id.m_done_at), 2024, 2, 9)
        // The field shows the picked day as the day, the full month name and the year.
        assertEquals("9 March 2024", edit.findViewById<TextView>(R.id.m_done_at).text.toString())
        shadowOf(edit).clickMenuItem(R.id.save)
        // Save finishes the edit screen, and handBack delivers its result, which MainActivity
        // stores as a new row.
        edit.handBack(request, main)

        val added = main.items().single { it.title == "Buy milk" }
        assertEquals("two litres", added.description)
        assertTrue(added.isChecked)
        assertEquals(20240305, added.createdAt)
        assertEquals(20240309, added.doneAt)
        // The list now holds the four examples plus the new task.
        assertEquals(5, main.items().size)
    }

    @Test
    fun editSaveNeedsATitleAndBackAsksToSave() {
        val main = startMain()
        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val (request, edit) = main.openChild(EditTaskActivity::class.java)
        // Saving with an empty title shows the maintain_title toast and keeps the screen open.
        shadowOf(edit).clickMenuItem(R.id.save)
        assertEquals(main.getString(R.string.maintain_title), ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        edit.type("Call Anna")
        // Back with unsaved input asks whether to save. CANCEL stays on the screen, NO leaves with
        // RESULT_CANCELED and adds nothing, and YES saves the same way the menu item does.
        edit.onBackPressed()
        assertEquals(main.getString(R.string.save_dialog), alertTitle())
        clickAlert(CANCEL)
        assertFalse(edit.isFinishing)
        edit.onBackPressed()
        clickAlert(NO)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).resultCode)
        edit.handBack(request, main)
        assertFalse("Call Anna" in main.titles())

        main.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val (request2, edit2) = main.openChild(EditTaskActivity::class.java)
        edit2.type("Call Anna")
        edit2.onBackPressed()
        clickAlert(YES)
        edit2.handBack(request2, main)
        assertTrue("Call Anna" in main.titles())
    }

    @Test
    fun contextMenuEditUpdatesTheRow() {
        val main = startMain()
        val row = main.items()[0]
        main.contextMenu(0, R.string.edit)
        val (request, edit) = main.openChild(EditTaskActivity::class.java)
        assertEquals(row.title, edit.findViewById<EditText>(R.id.edit_title).text.toString())
        assertEquals(row.description, edit.findViewById<EditText>(R.id.edit_description).text.toString())
        edit.findViewById<EditText>(R.id.edit_title).setText("Renamed")
        edit.findViewById<CheckBox>(R.id.check_status).performClick()  // done, with the date shown
        shadowOf(edit).clickMenuItem(R.id.save)
        edit.handBack(request, main)

        val updated = main.items().single { it.id == row.id }
        assertEquals("Renamed", updated.title)
        // Checking done during the edit sets the done date to today.
        assertEquals(today, updated.doneAt)
        assertEquals(4, main.items().size)
    }

    @Test
    fun tapOpensDetailsAndBackReturnsTheState() {
        val main = startMain()
        val row = main.items()[0]
        // The id passed is the row's id, as a real tap would give.
        main.list.performItemClick(main.list.getChildAt(0), 0, row.id)
        val (request, details) = main.openChild(DetailsActivity::class.java)
        assertEquals(row.title, details.findViewById<TextView>(R.id.details_title).text.toString())
        assertEquals(row.description, details.findViewById<TextView>(R.id.details_description).text.toString())
        // the seeded rows got the version 2 default creation date
        assertEquals("11 January 2011", details.findViewById<TextView>(R.id.m_created_at).text.toString())

        details.findViewById<CheckBox>(R.id.details_checkbox).performClick()
        val title = details.findViewById<TextView>(R.id.details_title)
        // A done task's title is drawn struck through.
        assertTrue(title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Back from details finishes the screen without asking, and its result changes only the
        // done state and date, keeping the title and creation date.
        details.onBackPressed()
        details.handBack(request, main)

        val updated = main.items().single { it.id == row.id }
        assertTrue(updated.isChecked)
        assertEquals(today, updated.doneAt)
        assertEquals(row.title, updated.title)
        assertEquals(row.createdAt, updated.createdAt)
    }

    @Test
    fun detailsDatesOpenTheirPickers() {
        val main = startMain()
        main.contextMenu(3, R.string.details)  // the done example
        val (request, details) = main.openChild(DetailsActivity::class.java)
        // Month 6 is the seventh month, and the field shows the picked date at once.
        pickDate(details.findViewById(R.id.m_created_at), 2023, 6, 4)
        assertEquals("4 July 2023", details.findViewById<TextView>(R.id.m_created_at).text.toString())
        pickDate(details.findViewById(R.id.m_done_at), 2023, 6, 8)
        details.onBackPressed()
        details.handBack(request, main)
        // The done example is still last, at index 3, so the same row is read back.
        val row = main.items()[3]
        assertEquals(20230704, row.createdAt)
        assertEquals(20230708, row.doneAt)
    }

    @Test
    fun detailsMenuEditsAndDeletes() {
        val main = startMain()
        val row = main.items()[1]
        main.contextMenu(1, R.string.details)
        val (request, details) = main.openChild(DetailsActivity::class.java)
        // The details menu's edit starts the edit screen for its result. Handing that result back
        // to details refreshes the shown title, and by then the database already holds the change.
        shadowOf(details).clickMenuItem(R.id.edit)
        val (editRequest, edit) = details.openChild(EditTaskActivity::class.java)
        assertEquals(row.title, edit.findViewById<EditText>(R.id.edit_title).text.toString())
        edit.findViewById<EditText>(R.id.edit_title).setText("Edited in details")
        shadowOf(edit).clickMenuItem(R.id.save)
        edit.handBack(editRequest, details)
        assertEquals("Edited in details", details.findViewById<TextView>(R.id.details_title).text.toString())
        assertEquals("Edited in details", stored(main).single { it.id == row.id }.title)

        // Delete asks first; after YES, details finishes and MainActivity drops the row.
        shadowOf(details).clickMenuItem(R.id.delete)
        assertEquals(main.getString(R.string.delete_dialog), alertTitle())
        clickAlert(YES)
        details.handBack(request, main)
        assertFalse(main.items().any { it.id == row.id })
        assertEquals(3, main.items().size)
    }

    @Test
    fun contextMenuDeleteAsksFirst() {
        val main = startMain()
        val row = main.items()[2]
        // Neither NO nor CANCEL deletes anything, and the menu is opened again for each answer.
        for (answer in listOf(NO, CANCEL)) {
            main.contextMenu(2, R.string.delete)
            assertEquals(main.getString(R.string.delete_dialog), alertTitle())
            clickAlert(answer)
            assertEquals(4, main.items().size)
        }
        main.contextMenu(2, R.string.delete)
        clickAlert(YES)
        assertEquals(3, main.items().size)
        assertFalse(main.items().any { it.id == row.id })
    }

    @Test
    fun rowCheckboxMarksDoneTodayAndSorts() {
        val main = startMain()
        val row = main.items()[0]
        main.list.getChildAt(0).findViewById<CheckBox>(R.id.checkbox_main).performClick()
        idle()
        // Ticking the first row marks it done with today's date, and done_at_bottom_switch moves
        // it to the end of the list.
        val done = main.items().last()
        assertEquals(row.id, done.id)
        assertTrue(done.isChecked)
        assertEquals(today, done.doneAt)
        // The example that was already done keeps done_at 0, so only the newly checked row gets a
        // date.
        assertEquals(0, main.items().single { it.title == main.getString(R.string.task_example_1_name) }.doneAt)
        val doneRow = main.list.getChildAt(3).findViewById<TextView>(R.id.task_title_main)
        assertEquals(row.title, doneRow.text.toString())
        assertTrue(doneRow.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertNotEquals(row.id, main.items()[0].id)
    }
}
