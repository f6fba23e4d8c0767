package com.fenvotro.simpleplanner.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.fenvotro.simpleplanner.MainActivity
import com.fenvotro.simpleplanner.R

/**
 * Database table object
 */
object TodoTable {

    // table names
    const val TABLE_TODO = "todo"
    const val COLUMN_ID = "_id"
    const val COLUMN_CREATED_AT = "created_at"
    const val COLUMN_DONE_AT = "done_at"

    const val COLUMN_TITLE = "title"
    const val COLUMN_DESCRIPTION = "description"
    const val COLUMN_CHECK_STATUS = "checked"

    // database creation sql statements
    private const val DATABASE_CREATE = "create table " + TABLE_TODO +
            "(" + COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TITLE + " text not null, " +
            COLUMN_CHECK_STATUS + " text not null, " +
            COLUMN_DESCRIPTION + " text not null);"

    fun onCreate(database: SQLiteDatabase) {
    }


    /**
     * The checks are separate ifs, not else-if, so the steps add up. Old version 0 runs both, old
     * version 1 runs only the column additions, and old version 2 runs neither. DATABASE_CREATE
     * lacks created_at and done_at, and both paths gain them in step 2.
     */
    fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) {
            database.execSQL(DATABASE_CREATE)

            // MainActivity.context must be non-null when the table is first created, or the !!
            // throws during database creation.
            val example1Name = MainActivity.context!!.getString(R.string.todo_example_1_name)
            val example1Description = MainActivity.context!!.getString(R.string.todo_example_1_description)
            // Only the first example starts checked.
            insertTodo(database, example1Name, true, example1Description)

            val example2Name = MainActivity.context!!.getString(R.string.todo_example_2_name)
            val example2Description = MainActivity.context!!.getString(R.string.todo_example_2_description)
            insertTodo(database, example2Name, false, example2Description)

            val example3Name = MainActivity.context!!.getString(R.string.todo_example_3_name)
            val example3Description = MainActivity.context!!.getString(R.string.todo_example_3_description)
            insertTodo(database, example3Name, false, example3Description)

            val example4Name = MainActivity.context!!.getString(R.string.todo_example_4_name)
            val example4Description = MainActivity.context!!.getString(R.string.todo_example_4_description)
            insertTodo(database, example4Name, false, example4Description)

        }
        // Rows that already exist take the column defaults.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE " + TABLE_TODO +
                    " ADD COLUMN " + COLUMN_CREATED_AT + " INTEGER DEFAULT 20110111")
            database.execSQL("ALTER TABLE " + TABLE_TODO +
                    " ADD COLUMN " + COLUMN_DONE_AT + " INTEGER DEFAULT 0")
        }
    }

    private fun insertTodo(db: SQLiteDatabase, title: String, checkStatus: Boolean,
                           description: String) {
        val values = ContentValues()
        values.put(COLUMN_TITLE, title)
        // The Boolean goes into the checked column, which is declared text not null.
        values.put(COLUMN_CHECK_STATUS, checkStatus)
        values.put(COLUMN_DESCRIPTION, description)
        db.insert(TABLE_TODO, null, values)


    }

    /**
     * The table must already exist, because the drop has no "if exists". Passing 1 as the old
     * version skips seeding and applies step 2 to the empty table.
     */
    fun reset(database: SQLiteDatabase) {
        database.execSQL("drop table $TABLE_TODO")
        database.execSQL(DATABASE_CREATE)

        onUpgrade(database, 1, TodoDatabaseHelper.DB_VERSION)
    }
}
