/*
 * Tests the task table through the main screen and CustomAdapter: one test writes a version 1
 * database file before the app starts, the other resets the table after start and adds a row.
 */
package com.fenvotro.simpleplanner

import android.database.sqlite.SQLiteDatabase

import com.fenvotro.simpleplanner.database.TaskDatabaseHelper
import com.fenvotro.simpleplanner.database.TaskTable

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class TaskTableTest : ScreenTest() {

    @Test
    fun versionOneDatabaseGetsTheDateColumns() {
        val file = RuntimeEnvironment.getApplication().getDatabasePath("simpleplanner.db")
        // The databases folder may not exist before the app first opens its database, and SQLite
        // cannot create a file in a missing folder.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("create table todo(_id integer primary key autoincrement, title text not null, checked text not null, description text not null)")
            it.execSQL("insert into todo(title, checked, description) values ('Kept', '0', 'from version 1')")
            // Version 1 marks the file as old for the helper; the test expects the kept row to get
            // createdAt 20110111 and doneAt 0.
            it.version = 1
        }
        val main = startMain()
        assertEquals(listOf("Kept"), main.titles())
        assertEquals(20110111, main.items()[0].createdAt)
        assertEquals(0, main.items()[0].doneAt)
    }

    @Test
    fun resetEmptiesTheTableAndKeepsVersionTwo() {
        val main = startMain()
        TaskTable.reset(TaskDatabaseHelper(main).writableDatabase)
        val adapter = CustomAdapter(main)
        assertEquals(0, adapter.count)
        // the table is made anew: ids start again and the version 2 columns are there
        assertEquals(1L, adapter.addItem(ListElement(0, "After reset", false, "", 20240101, 0)))
        assertEquals(20240101, adapter.getItem(0).createdAt)
    }
}
