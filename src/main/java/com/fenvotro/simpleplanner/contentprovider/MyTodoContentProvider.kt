package com.fenvotro.simpleplanner.contentprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils

import com.fenvotro.simpleplanner.database.TodoDatabaseHelper
import com.fenvotro.simpleplanner.database.TodoTable

class MyTodoContentProvider : ContentProvider() {

    companion object {
        // used for the UriMatcher
        private val TODOS = 10
        private val TODO_ID = 20

        private val AUTHORITY = "com.fenvotro.simpleplanner.contentprovider"
        private val BASE_PATH = "todos"
        val CONTENT_URI = Uri.parse("content://$AUTHORITY/$BASE_PATH")
        val CONTENT_TYPE = "vnd.android.cursor.dir/todos"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/todos"

        private val sURIMatcher = UriMatcher(UriMatcher.NO_MATCH)
        init {
            sURIMatcher.addURI(AUTHORITY, BASE_PATH, TODOS)
            sURIMatcher.addURI(AUTHORITY, "$BASE_PATH/#", TODO_ID)
        }

    }

    /**
     * This stays null until onCreate runs, and every operation dereferences it with !!, so a call
     * made before onCreate throws.
     */
    private var database: TodoDatabaseHelper? = null

    override fun onCreate(): Boolean {
        database = TodoDatabaseHelper(context!!)
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()

            // check if the caller has requested a column which does not exists
        checkColumns(projection)

            // set the table
        queryBuilder.tables = TodoTable.TABLE_TODO

        val uriType = sURIMatcher.match(uri)
        when (uriType) {
            TODOS -> {
            }
            TODO_ID -> {
                    // adding the ID to the original query
                queryBuilder.appendWhere(TodoTable.COLUMN_ID + "=" + uri.lastPathSegment)
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        // groupBy and having are always null.
        val cursor: Cursor = queryBuilder.query(database!!.writableDatabase,
            projection, selection, selectionArgs, null, null, sortOrder)
            // make sure that potential listeners are getting notified
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase
        if (uriType != TODOS) {
            throw IllegalArgumentException("Unknown URI: $uri")
        }
        val id: Long = sqlDB.insert(TodoTable.TABLE_TODO, null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return Uri.parse("$CONTENT_URI/$id")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase
        val rowsDeleted: Int
        val id: String?
        rowsDeleted = when (uriType) {
            // A null selection here deletes every row in the table.
            TODOS -> sqlDB.delete(TodoTable.TABLE_TODO, selection, selectionArgs)
            TODO_ID -> {
                id = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    sqlDB.delete(TodoTable.TABLE_TODO, TodoTable.COLUMN_ID + "=" + id, null)
                } else {
                    sqlDB.delete(TodoTable.TABLE_TODO,
                        TodoTable.COLUMN_ID + "=" + id + " and "
                                + selection,
                        selectionArgs
                    )
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: " + uri)
        }
        // Observers registered on this URI, such as cursors from query, are told to reload.
        context!!.contentResolver.notifyChange(uri, null)
        return rowsDeleted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val uriType = sURIMatcher.match(uri)
        val sqlDB = database!!.writableDatabase
        val rowsUpdated: Int
        val id: String?
        rowsUpdated = when (uriType) {
            // A null selection here applies values to every row.
            TODOS -> sqlDB.update(TodoTable.TABLE_TODO, values, selection, selectionArgs)
            TODO_ID -> {
                id = uri.lastPathSegment
                // This mirrors delete: the id condition is used alone, or ANDed before the
                // caller's selection, which keeps its args.
                if (TextUtils.isEmpty(selection)) {
                    sqlDB.update(TodoTable.TABLE_TODO, values,
                        TodoTable.COLUMN_ID + "=" + id,
                        null
                    )
                } else {
                    sqlDB.update(TodoTable.TABLE_TODO, values,
                        TodoTable.COLUMN_ID + "=" + id + " and " + selection,
                        selectionArgs)
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: " + uri)
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowsUpdated
    }

    /**
     * A null projection passes and means all columns. Any requested name outside these four
     * throws, including created_at and done_at, and duplicate names are merged by the set.
     */
    private fun checkColumns(projection: Array<String>?) {
        val available = arrayOf(TodoTable.COLUMN_TITLE, TodoTable.COLUMN_CHECK_STATUS,
            TodoTable.COLUMN_DESCRIPTION, TodoTable.COLUMN_ID)
        if (projection != null) {
            val requestedColumns = HashSet(listOf(*projection))
            val availableColumns = HashSet(listOf(*available))
            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw IllegalArgumentException("Unknown columns in projection")
            }
        }
    }


}
