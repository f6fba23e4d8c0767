package com.fenvotro.simpleplanner

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ContentProviderTest : ScreenTest() {

    private val uri = Uri.parse("content://com.fenvotro.simpleplanner.contentprovider/todos")

    @Test
    fun resolverQueriesInsertsUpdatesAndDeletesTheListedTable() {
        val main = startMain()
        val resolver = main.contentResolver
        // The new database holds the four example tasks, and use closes the cursor once it is
        // counted.
        resolver.query(uri, arrayOf("_id", "title"), null, null, "_id").use { assertEquals(4, it!!.count) }

        val values = ContentValues().apply {
            put("title", "From a resolver"); put("checked", "0"); put("description", "")
        }
        // insert returns the new row's URI, whose last segment is its id; appending that id to the
        // table URI gives the single-row URI used below.
        val id = resolver.insert(uri, values)!!.lastPathSegment!!.toLong()
        val row = ContentUris.withAppendedId(uri, id)
        resolver.query(row, arrayOf("title"), null, null, null).use {
            it!!.moveToFirst()
            assertEquals("From a resolver", it.getString(0))
        }
        assertEquals(1, resolver.update(row, ContentValues().apply { put("checked", "1") }, null, null))
        assertEquals(true, stored(main).single { it.id == id }.isChecked)
        assertEquals(1, resolver.delete(row, null, null))
        assertEquals(4, stored(main).size)
    }

    @Test
    fun unknownUriOrColumnIsRejected() {
        val resolver = startMain().contentResolver
        val other = Uri.parse("content://com.fenvotro.simpleplanner.contentprovider/other")
        assertThrows(IllegalArgumentException::class.java) { resolver.query(other, null, null, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(ContentUris.withAppendedId(uri, 1), ContentValues()) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(other, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.query(uri, arrayOf("created_at"), null, null, null) }
    }
}
