/*
 * Holds the task table's schema and its versioned migrations. Version 1 creates the table and
 * seeds four example tasks, and version 2 adds the two timestamp columns. The open helper and
 * reset both go through onUpgrade, so every path ends at the same schema. The seed step reads
 * strings through MainActivity.context, so that must be set before a first-time creation.
 */
package com.fenvotro.simpleplanner.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.fenvotro.simpleplanner.MainActivity
import com.fenvotro.simpleplanner.R

object TaskTable {

    const val TABLE_TASK = "todo"
    const val COLUMN_ID = "_id"
    const val COLUMN_TITLE = "title"
    const val COLUMN_CHECK_STATUS = "checked"
    const val COLUMN_DESCRIPTION = "description"
    const val COLUMN_CREATED_AT = "created_at"
    const val COLUMN_DONE_AT = "done_at"

    // Database creation SQL statement
    private const val DATABASE_CREATE = ("create table "
            + TABLE_TASK + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TITLE
            + " text not null, " + COLUMN_CHECK_STATUS + " text not null, "
            + COLUMN_DESCRIPTION + " text not null" + ");")

    /**
     * Rebuilds the table in its version-1 shape, then replays migrations from 1, so only the
     * timestamp columns are added and no example tasks are seeded.
     */
    fun reset(database: SQLiteDatabase) {
        database.execSQL("drop table " + TABLE_TASK)
        database.execSQL(DATABASE_CREATE)

        onUpgrade(database, 1, TaskDatabaseHelper.DB_VERSION)
    }

    fun onCreate(database: SQLiteDatabase) {
    }

    /**
     * Each block runs when oldVersion is below its version, so the steps build on each other in
     * order. For example, 0 runs both blocks and 1 runs only the second. newVersion is not read.
     */
    fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) {
            database.execSQL(DATABASE_CREATE)
            // The !! throws if MainActivity.context is still null at this point.
            insertTask(database, MainActivity.context!!.getString(R.string.task_example_1_name), true,
                MainActivity.context!!.getString(R.string.task_example_1_description))
            insertTask(database, MainActivity.context!!.getString(R.string.task_example_2_name), false,
                MainActivity.context!!.getString(R.string.task_example_2_description))
            insertTask(database, MainActivity.context!!.getString(R.string.task_example_3_name), false,
                MainActivity.context!!.getString(R.string.task_example_3_description))
            insertTask(database, MainActivity.context!!.getString(R.string.task_example_4_name), false,
                MainActivity.context!!.getString(R.string.task_example_4_description))
        }

        if (oldVersion < 2) {
            // Rows that already exist get the column defaults: created_at 20110111 and done_at 0.
            database.execSQL("ALTER TABLE " + TABLE_TASK + " ADD COLUMN " + COLUMN_CREATED_AT + " INTEGER DEFAULT 20110111")
            database.execSQL("ALTER TABLE " + TABLE_TASK + " ADD COLUMN " + COLUMN_DONE_AT + " INTEGER DEFAULT 0")
        }
    }

    private fun insertTask(db: SQLiteDatabase, title: String, checkStatus: Boolean, description: String) {
        val values = ContentValues()
        values.put(COLUMN_TITLE, title)
        // The check status is a Boolean, written into a column declared as text.
        values.put(COLUMN_CHECK_STATUS, checkStatus)
        values.put(COLUMN_DESCRIPTION, description)
        db.insert(TABLE_TASK, null, values)
    }
}
