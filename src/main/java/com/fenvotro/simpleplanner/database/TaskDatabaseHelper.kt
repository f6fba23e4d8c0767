/*
 * Opens the planner's SQLite database at schema version 2 and hands both first creation and
 * upgrades to TaskTable's migration routine.
 */
package com.fenvotro.simpleplanner.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TaskDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "simpleplanner.db"
        private const val DATABASE_VERSION = 2

        const val DB_VERSION = 2
    }

    override fun onCreate(database: SQLiteDatabase) {
        // An old version of 0 makes every migration step run, building the full current schema.
        TaskTable.onUpgrade(database, 0, DATABASE_VERSION)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TaskTable.onUpgrade(database, oldVersion, newVersion)
    }
}
