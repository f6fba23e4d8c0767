package com.fenvotro.simpleplanner.contentprovider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils

import com.fenvotro.simpleplanner.database.TaskDatabaseHelper

class MyTaskContentProvider: ContentProvider() {

    /**
     * Set in onCreate; every later operation dereferences it with !!.
     */
    private var database: TaskDatabaseHelper? = null

    //constants
    companion object {
        private var AUTHORITY = "com.fenvotro.simpleplanner.contentprovider"
        private var BASE_PATH = "todos"
        /**
         * Clients use this as the table URI, and appending /<id> addresses one row through the "#"
         * pattern below.
         */
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$BASE_PATH")
        val CONTENT_TYPE: String = ContentResolver.CURSOR_DIR_BASE_TYPE + "/todos"
        val CONTENT_ITEM_TYPE: String = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/todos"
        // Used for the UriMatcher
        private var TASKS = 10
        private var TASK_ID = 20
        private val sURIMatcher = UriMatcher(UriMatcher.NO_MATCH)

        init {
            sURIMatcher.addURI(AUTHORITY, BASE_PATH, TASKS)
            sURIMatcher.addURI(AUTHORITY, "$BASE_PATH/#", TASK_ID)
        }
    }

    override fun onCreate(): Boolean {
        database = TaskDatabaseHelper(context!!)
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()
        // Runs first, so an unknown column aborts before any SQL is built.
        checkColumns(projection)
        queryBuilder.tables = "todo"

        // If it's a single task adding the ID to the original query
        val uriType = sURIMatcher.match(uri)
        when (uriType) {
            TASKS -> {}
            TASK_ID ->
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id=${uri.lastPathSegment}")
            else ->
                // All other inputs are rejected
                throw IllegalArgumentException("Unknown URI: $uri")
        }

        val cursor = queryBuilder.query(database!!.writableDatabase, projection, selection, selectionArgs, null, null, sortOrder)

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val uriType = sURIMatcher.match(uri)
        val db = database!!.writableDatabase
        val id: Long = when (uriType) {
            TASKS -> {
                db.insert("todo", null, values)
            }
            else -> {
                throw IllegalArgumentException("Unknown URI: $uri")
            }
        }
        context!!.contentResolver.notifyChange(uri, null)
        // Builds the new row's URI from the returned row id, so id 5 gives CONTENT_URI/5.
        return Uri.parse("$CONTENT_URI/$id")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val uriType = sURIMatcher.match(uri)
        val db = database!!.writableDatabase
        val rowsDeleted = when (uriType) {
            // A null selection here deletes every row in the table.
            TASKS -> db.delete("todo", selection, selectionArgs)
            TASK_ID -> {
                val id = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    db.delete(
                        "todo",
                        "_id=" + id,
                        null
                    )
                } else {
                    db.delete(
                        "todo",
                        "_id=" + id + " and " + selection,
                        selectionArgs
                    )
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        // Observers are notified on the URI exactly as it was passed in, whether it names the
        // table or one row.
        context!!.contentResolver.notifyChange(uri, null)
        return rowsDeleted
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val uriType = sURIMatcher.match(uri)
        val db = database!!.writableDatabase
        val rowsUpdated = when (uriType) {
            // As in delete, a null selection updates every row, and a row URI combines the id with
            // any selection.
            TASKS -> db.update("todo",
                values,
                selection,
                selectionArgs)
            TASK_ID -> {
                val id = uri.lastPathSegment
                if (TextUtils.isEmpty(selection)) {
                    db.update("todo",
                        values,
                        "_id=" + id,
                        null)
                } else {
                    db.update("todo",
                        values,
                        "_id=" + id + " and " + selection,
                        selectionArgs)
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return rowsUpdated
    }

    /**
     * No MIME type is reported for any URI, so CONTENT_TYPE and CONTENT_ITEM_TYPE are never
     * returned here.
     */
    override fun getType(uri: Uri) = null

    /**
     * Rejects any projection that names a column outside the four listed. A null projection passes
     * and selects all columns.
     */
    private fun checkColumns(projection: Array<String>?) {
        val available = arrayOf(
            "title", "checked", "description", "_id"
        )
        if (projection != null) {
            // Comparing sets ignores order and repeats, so a projection of title, title passes.
            val requestedColumns = HashSet(projection.toList())
            val availableColumns = HashSet(available.toList())
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw IllegalArgumentException("Unknown columns in projection")
            }
        }
    }
}
