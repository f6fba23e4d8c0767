package com.fenvotro.simpleplanner

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fenvotro.simpleplanner.database.TaskDatabaseHelper
import com.fenvotro.simpleplanner.database.TaskTable

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Class that provides an interface to Database Helper which manage database and
 * server as an Adapter for list view.
 */
@Suppress("DEPRECATION")
class CustomAdapter : BaseAdapter {
    /**
     * These indexes follow the order of the projection array in getAllEntries, so changing that
     * array means changing these as well.
     */
    companion object {
        private const val COLUMN_ID_NUM = 0
        private var COLUMN_TITLE_NUM = 1
        private var COLUMN_CHECK_STATUS_NUM = 2
        private var COLUMN_DESCRIPTION_NUM = 3
        private var COLUMN_CREATED_AT_NUM = 4
        private var COLUMN_DONE_AT_NUM = 5
    }
    /* context app interface */
    private var context : Context? = null
    /* Database helper to get open database */
    private var taskDbHelper  : TaskDatabaseHelper? = null
    /* Database that we read/write */
    private var database : SQLiteDatabase? = null
    /* Cursor that return query and can be moved to any position */
    private var cursor: Cursor? = null
    /* Layout inflater to create row views */
    private var mInflater : LayoutInflater
    /* Should we shorten title text or not */
    private var shortenTitle : Boolean? = true
    /* Search phrase */
    private var search : String?    = ""
    /**
     * Kept from the last refresh so that refreshes started by checkbox changes can still show or
     * hide the empty-state view.
     */
    private var empty : TextView?   = null


    /**
     * mInflater has no initializer, so every constructor must set it before init loads the cursor.
     */
    constructor(context : Context) {
        this.context = context
        mInflater = LayoutInflater.from(context)
        init()
    }

    /**
     * Does the same setup as the one-argument constructor, so the first cursor lists entries with
     * no search filter.
     */
    constructor(context : Context, search: String) {
        this.context = context
        mInflater    = LayoutInflater.from(context)
        init()
    }

    /**
     * The size follows the last query, so it changes only after refresh replaces the cursor.
     */
    override fun getCount() : Int {
        return cursor!!.count
    }

    /**
     * Moves the shared cursor and copies the row into a new ListElement, so changes to that object
     * reach the database only through updateItem; the checked column counts as checked only when
     * it is the text "1".
     */
    override fun getItem(position: Int): ListElement {
        if (!cursor!!.moveToPosition(position)) throw CursorIndexOutOfBoundsException("Cannot move cursor on position");
        val id           = cursor!!.getInt(COLUMN_ID_NUM).toLong()
        val title        = cursor!!.getString(COLUMN_TITLE_NUM)
        val checked      = (cursor!!.getString(COLUMN_CHECK_STATUS_NUM) == "1")
        val description  = cursor!!.getString(COLUMN_DESCRIPTION_NUM)
        val created_at   = cursor!!.getInt(COLUMN_CREATED_AT_NUM)
        val done_at      = cursor!!.getInt(COLUMN_DONE_AT_NUM)
        return ListElement(id, title, checked, description, created_at, done_at)
    }

    /**
     * Reads the whole row just to return its _id.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    /**
     * A recycled view may have shown another position before, so its text, checkbox, style and
     * line mode are all set again here.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        /* Inflate view, if it's not done we can't set check box */
        val view : View = convertView ?: mInflater.inflate(R.layout.task_row, parent, false)
        val item = getItem(position)
        val item_title = view.findViewById<TextView>(R.id.task_title_main)
        item_title.text = item.title

        val item_checkbox = view.findViewById<CheckBox>(R.id.checkbox_main)
        /* Store position to associate check box with item and assign listener */
        item_checkbox.tag = position
        // The previous row's listener is detached first, so showing the state fires no listener.
        item_checkbox.setOnCheckedChangeListener(null)
        item_checkbox.isChecked = item.isChecked
        // The tag is read when the event fires, so the position the view shows at that moment is
        // the one updated; updateItem saves and refreshes, then refresh runs again with the same
        // search.
        item_checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            val item = getItem(buttonView.tag as Int)
            item.isChecked = isChecked
            // An unchecked item keeps doneAt at 0; checking an item stamps today's date.
            if (!item.isChecked) {
                item.doneAt = 0
            } else {
                item.doneAt = dateFormatterToShow()
            }
            updateItem(item.id, item)
            refresh(search, empty)
        }
        val view_title_st = view.findViewById<TextView>(R.id.task_title_main)
        // The strike-through flag is added with or and removed with and inv, so the other paint
        // flags on the view are kept.
        if (item_checkbox.isChecked) {
            view_title_st.setTypeface(null, Typeface.ITALIC)
            view_title_st.setTextColor(Color.GRAY)
            view_title_st.paintFlags = view_title_st.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            view_title_st.setTypeface(null, Typeface.NORMAL)
            view_title_st.setTextColor(ContextCompat.getColor(context!!, R.color.colorText))
            view_title_st.paintFlags = view_title_st.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        // The preference is read only in init, so a changed setting takes effect only in a new
        // adapter.
        if (shortenTitle!!) {
            view_title_st.isSingleLine = true
        } else {
            view_title_st.isSingleLine = false
        }

        return view
    }

    /**
     * Gives today's date as a number of the form yyyyMMdd; Calendar months start at zero, so one
     * is added, and parsing and then formatting again pads month and day to two digits, so month
     * 3, day 5 of year Y gives Y*10000 + 305. On a ParseException it returns a fixed fallback
     * value.
     */
    private fun dateFormatterToShow() : Int {
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy MM d")
        val sdf_int = SimpleDateFormat("yyyyMMdd")
        try{
            val date = sdf.parse("" + cal.get(Calendar.YEAR) + " " + (cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DATE))
            return sdf_int.format(date).toInt()
        } catch (e: ParseException){
            e.printStackTrace()
        }
        return 20110111
    }

    /**
     * Failing to open a writable database becomes an Error with the localized database error text;
     * the first cursor is loaded with no search.
     */
    private fun init() {
            taskDbHelper = TaskDatabaseHelper(context!!)
            try {
                database = taskDbHelper!!.writableDatabase
            } catch (e: SQLException) {
                throw Error(context!!.getString(R.string.database_error))
            }
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            shortenTitle = preferences.getBoolean("shorten_title_switch", true)
            cursor = getAllEntries(null)
    }

    /**
     * Method that check database version and try to update if version is older than accepted
     */
    internal fun checkUpdate() {
        // Upgrades the open database in place from its own version to DB_VERSION; nothing happens
        // when it is already at that version or newer.
        if (database!!.version < TaskDatabaseHelper.DB_VERSION) {
            TaskTable.onUpgrade(database!!, database!!.version, TaskDatabaseHelper.DB_VERSION)
        }
    }

    internal fun dbVersion() : Int {
        return database!!.version
    }

    /**
     * Return all entries in database that matches the criteria and meet requirements. If search
     * string will be provided instead from all records the "LIKE" function will be used
     */
    private fun getAllEntries(search : String?) : Cursor {
        var cursor : Cursor
        val preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        val done_at_bottom = preferences.getBoolean("done_at_bottom_switch", true)
        val show_done = preferences.getBoolean("show_done_switch", true)
        val description_search = preferences.getBoolean("description_search_switch", true)
        // Checked is stored as "0" or "1", so ascending order puts undone tasks first, ordered by
        // _id within each group.
        val orderBy = if (done_at_bottom) "checked ASC, _id" else "_id"
        val projection = arrayOf("_id", "title", "checked", "description", "created_at", "done_at")

        /* Check that we search for something and that should be in database */
        if ((search != null) and (search != "")) {
            // The % on both sides matches the phrase anywhere in the text, and it is passed as a
            // bound argument rather than joined into the SQL.
            val searchLike = "%" + search + "%";

            if (show_done) {
                if (description_search) {
                    cursor = database!!.query("todo", projection,
                            "title LIKE ? OR description LIKE ?", arrayOf(searchLike, searchLike), null, null, orderBy)
                } else {
                    cursor = database!!.query("todo", projection,
                            "title LIKE ?", arrayOf(searchLike), null, null, orderBy)
                }
            } else {
                // The parentheses make the OR apply before the AND, so hiding done tasks also
                // holds for description matches.
                if (description_search) {
                    cursor = database!!.query("todo", projection,
                            "(title LIKE ? OR description LIKE ? ) AND checked = ?", arrayOf(searchLike, searchLike, "0"), null, null, orderBy)
                } else {
                    cursor = database!!.query("todo", projection,
                            "title LIKE ? AND checked = ?", arrayOf(searchLike, "0"), null, null, orderBy)
                }
            }
        } else {
            cursor = if (show_done) {
                database!!.query("todo", projection, null, null, null, null, orderBy)
            } else {
                database!!.query("todo", projection, "checked = ?", arrayOf("0"), null, null, orderBy)
            }
        }
        return cursor
    }

    /**
     * Refresh main list and assign empty TextView to hide some element when search results
     * are empty or when it's database is empty
     */
    internal fun refresh(search: String?, empty : TextView?) {
        // Saved so that later refreshes from updateItem and the checkbox listener use the same
        // filter and empty-state view.
        this.empty    = empty
        this.search   = search
        // The previous cursor is closed before it is replaced.
        cursor?.close()
        cursor = getAllEntries(search)
        notifyDataSetChanged()
        // With no rows the message depends on whether a search is active; this branch needs a
        // non-null empty view.
        if (cursor!!.count == 0) {
            if ((search != null) and (search != "")) {
                empty!!.setText(R.string.no_task_items_search)
            } else {
                empty!!.setText(R.string.no_task_items)
            }
            empty.visibility = View.VISIBLE
        } else {
            // When rows exist, a null empty view is simply skipped.
            if (empty != null) {
                empty.visibility = View.INVISIBLE
            }
        }
    }

    internal fun updateItem(id: Long, element: ListElement) : Boolean {
        val values = ContentValues()
        values.put("title", element.title)
        values.put("checked", if (element.isChecked) "1" else "0" )
        values.put("description", element.description)
        values.put("created_at", element.createdAt)
        values.put("done_at", element.doneAt)
        // True only when a row with this _id was changed, and only then is the list refreshed.
        val result = database!!.update("todo", values, "_id=?", arrayOf(id.toString())) > 0
        if (result) {
            /* Refresh last search */
            refresh(search, empty)
        }
        return result
    }

    internal fun removeItem(id: Long) : Boolean {
        val result = database!!.delete("todo", "_id=?", arrayOf(id.toString())) > 0
        // Clears any active search and refreshes even when no row was deleted.
        refresh(null, empty)
        return result
    }

    internal fun addItem(element: ListElement) : Long {
        val values = ContentValues()
        values.put("title", element.title)
        values.put("checked", if (element.isChecked) "1" else "0" )
        values.put("description", element.description)
        values.put("created_at", element.createdAt)
        values.put("done_at", element.doneAt)
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the list is
        // reloaded without a search either way.
        val result = database!!.insert("todo", null , values)
        refresh(null, empty)
        return result
    }

    /**
     * Must be the last call, because every other method relies on the cursor or the database the
     * helper opened.
     */
    internal fun onDestroy() {
        cursor?.close()
        taskDbHelper!!.close()
    }
}
