package com.fenvotro.simpleplanner.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Version 2 makes SQLiteOpenHelper run onUpgrade for older files and onCreate for new ones.
 */
class TodoDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private val DATABASE_NAME = "simpleplanner.db"
        private val DATABASE_VERSION = 2
        const val DB_VERSION = 2
    }

    override fun onCreate(database: SQLiteDatabase) {

        // A fresh database goes through every upgrade step from 0, so creation and upgrades share
        // one path.
        TodoTable.onUpgrade(database, 0, DB_VERSION)
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TodoTable.onUpgrade(database,oldVersion,newVersion)
    }

}
