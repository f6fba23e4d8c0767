/*
 * Shows one task's title, description, done checkbox and two dates, lets the user change the dates
 * and the done state, and returns the result to the caller. A Bundle (saved state first, otherwise
 * the launching intent's extras) is pushed into the views by fillData, and saveState packs the
 * views plus id, createdAt and doneAt back into a Bundle under the same keys. Dates are stored as
 * yyyyMMdd integers and turned into "d MMMM yyyy" text only for display. Editing goes through
 * EditTaskActivity and comes back through onActivityResult, while deleting returns a result that
 * carries a marker title.
 */
package com.fenvotro.simpleplanner

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class DetailsActivity : AppCompatActivity() {

    /**
     * Stays WRONG_ID until an "_id" extra arrives, and onActivityResult skips the adapter update
     * while it still holds that value.
     */
    private var id: Long = ListElement.WRONG_ID
    /**
     * createdAt and doneAt hold year*10000 + month*100 + day, and 0 means no date; checkBoxChanged
     * resets doneAt to 0 when the task is unchecked.
     */
    private var createdAt = 0
    private var doneAt = 0

    /**
     * Month is 1-based here. These start at today in onCreate and only the created-at picker
     * changes them; they seed both pickers and the default done date.
     */
    private var yearX = 0
    private var monthX = 0
    private var dayX = 0

    private var adapter: CustomAdapter? = null

    private var mTitleText: TextView? = null
    private var mBodyText: TextView? = null
    private var mCreatedAt: TextView? = null
    private var mDoneAt: TextView? = null
    private var mCheckBox: CheckBox? = null

    private lateinit var calendar: Calendar

    /**
     * The picker's month is 0-based, so 1 is added before storing; picker month 0 becomes monthX
     * 1, which formats as January.
     */
    private val dateCreatedPickerListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        yearX = year
        monthX = month + 1
        dayX = day
        createdAt = dateFormatterToDB(year, monthX, dayX)
        mCreatedAt!!.text = dateFormatterToShow(year, monthX, dayX)
    }

    /**
     * Leaves yearX, monthX and dayX alone, so a later default done date still comes from today or
     * the last created-at pick.
     */
    private val dateDonePickerListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        doneAt = dateFormatterToDB(year, month + 1, day)
        mDoneAt!!.text = dateFormatterToShow(year, month + 1, day)
    }

    /**
     * Set from the "show_date_switch" preference, defaulting to true; it controls only whether
     * date views are visible.
     */
    private var showDates: Boolean? = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val myPref = PreferenceManager.getDefaultSharedPreferences(this)

        setContentView(R.layout.activity_details)

        calendar = Calendar.getInstance()
        yearX = calendar[Calendar.YEAR]
        monthX = calendar[Calendar.MONTH] + 1
        dayX = calendar[Calendar.DAY_OF_MONTH]

        adapter = CustomAdapter(this)

        mTitleText = findViewById(R.id.details_title)
        mBodyText = findViewById(R.id.details_description)
        // Lets a long description scroll inside its own TextView.
        mBodyText!!.movementMethod = ScrollingMovementMethod()
        mCreatedAt = findViewById(R.id.m_created_at)
        mDoneAt = findViewById(R.id.m_done_at)
        mCheckBox = findViewById(R.id.details_checkbox)
        // The views must be found first, because the listeners are attached to mCreatedAt and
        // mDoneAt.
        setDateClickListeners()

        // Saved state wins over the intent, so after recreation the views show what saveState
        // wrote, using the same keys as the launch extras.
        var extras = savedInstanceState
        if (extras == null) {
            extras = intent.extras
        }

        // Must be read before fillData, because fillData can call checkBoxChanged, which reads
        // showDates.
        showDates = myPref.getBoolean("show_date_switch", true)

        val imageViewHintCreatedAt: ImageView = findViewById(R.id.ivCreatedAtHint)
        val textViewHintCreatedAt: TextView = findViewById(R.id.tvCreatedAtHint)
        // INVISIBLE keeps the layout space. The done-at hint views are handled separately in
        // checkBoxChanged.
        if (showDates!!) {
            imageViewHintCreatedAt.visibility = View.VISIBLE
            textViewHintCreatedAt.visibility = View.VISIBLE
            mCreatedAt!!.visibility = View.VISIBLE
            mDoneAt!!.visibility = View.VISIBLE
        } else {
            imageViewHintCreatedAt.visibility = View.INVISIBLE
            textViewHintCreatedAt.visibility = View.INVISIBLE
            mCreatedAt!!.visibility = View.INVISIBLE
            mDoneAt!!.visibility = View.INVISIBLE
        }

        fillData(extras)

        // Chooses between loading ads at once and leaving the choice to the remote config flag.
        if (!MainActivity().forGooglePlay) {
            displayAds()
        } else {
            loadFirebase()
        }
    }

    /**
     * The 86400-second interval lets fetched values be reused for a day, and the XML defaults
     * apply until a fetch succeeds. Only a successful task reads the flag: parseBoolean is true
     * only for "true" in any case, so any other value leaves ads off. The decision is logged
     * either way.
     */
    private fun loadFirebase() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(86400)
            .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    mFirebaseRemoteConfig.activate()
                    val isAdMob = java.lang.Boolean.parseBoolean(mFirebaseRemoteConfig.getString("admob_banner_ads_enabled"))
                    if (isAdMob) {
                        displayAds()
                    }
                    val bundle = Bundle()
                    bundle.putBoolean("display_ads", isAdMob)
                    MainActivity().firebaseLogEvent("display_ads", bundle)
                }
            }
    }

    /**
     * Initializes MobileAds with an empty completion callback, then requests a banner for the
     * adView in the layout.
     */
    private fun displayAds() {
        MobileAds.initialize(this) { }
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    /**
     * Each date view opens its managed dialog by id, and onCreateDialog builds the matching
     * picker.
     */
    fun setDateClickListeners() {
        mCreatedAt!!.setOnClickListener {
            @Suppress("DEPRECATION")
            showDialog(CREATED_AT_DIALOG_ID)
        }
        mDoneAt!!.setOnClickListener {
            @Suppress("DEPRECATION")
            showDialog(DONE_AT_DIALOG_ID)
        }
    }

    /**
     * Converts monthX back to the picker's 0-based month; an unknown id yields null.
     */
    @Suppress("DEPRECATION")
    override fun onCreateDialog(id: Int): Dialog? {
        return when (id) {
            CREATED_AT_DIALOG_ID -> DatePickerDialog(this, dateCreatedPickerListener, yearX, monthX - 1, dayX)
            DONE_AT_DIALOG_ID -> DatePickerDialog(this, dateDonePickerListener, yearX, monthX - 1, dayX)
            else -> {
                null
            }
        }
    }

    /**
     * Joins the parts as "year month day", parses them with "yyyy MM d" and reformats as
     * "yyyyMMdd" before toInt. Month 3 and day 7 become "03" and "07", so the result is year*10000
     * + 307. On ParseException the preset initial value is returned.
     */
    private fun dateFormatterToDB(year: Int, month: Int, day: Int): Int {
        val dateString = "$year $month $day"
        val parseFormat = SimpleDateFormat("yyyy MM d")
        val saveFormat = SimpleDateFormat("yyyyMMdd")
        var date = 20110111
        try {
            date = saveFormat.format(parseFormat.parse(dateString)).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Reverses dateFormatterToDB for display, so a stored value ending in 0307 shows as "7 March"
     * plus the year, with the month name in the default locale. Returns null if parsing fails.
     */
    private fun dateFormatterFromDB(dateDB: Int): String? {
        val dateString = "$dateDB"
        val parseFormat = SimpleDateFormat("yyyyMMdd")
        val saveFormat = SimpleDateFormat("d MMMM yyyy")
        var date: String? = null
        try {
            date = saveFormat.format(parseFormat.parse(dateString))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Only keys that are present change state, and absent keys leave the current values. A
     * created_at of 0 counts as unset and keeps the existing text.
     */
    private fun fillData(extras: Bundle?) {
        if (extras != null) {
            if (extras.containsKey("_id"))
                id = extras.getLong("_id")
            if (extras.containsKey("created_at")) {
                val extrasCreatedAt = extras.getInt("created_at")
                if (extrasCreatedAt != 0) {
                    createdAt = extrasCreatedAt
                    mCreatedAt!!.text = dateFormatterFromDB(createdAt)
                }
            }
            if (extras.containsKey("title"))
                mTitleText!!.text = extras.getString("title")
            if (extras.containsKey("description"))
                mBodyText!!.text = extras.getString("description")
            // Must run before the done_at branch, because checkBoxChanged decides what to do from
            // isChecked.
            if (extras.containsKey("checked"))
                mCheckBox!!.isChecked = extras.getBoolean("checked")
            if (extras.containsKey("done_at")) {
                doneAt = extras.getInt("done_at")
                checkBoxChanged()
            }
            // Bold italic title and struck-through checkbox text mark a done task; otherwise the
            // strike flag is cleared with an AND of its inverse.
            if (mCheckBox!!.isChecked) {
                mTitleText!!.setTypeface(null, Typeface.BOLD_ITALIC)
                mCheckBox!!.paintFlags = mCheckBox!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                mTitleText!!.setTypeface(null, Typeface.BOLD)
                mCheckBox!!.paintFlags = mCheckBox!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        }
    }

    /**
     * Writes nothing when both title and description are empty, so the caller then gets a Bundle
     * without these keys. When unchecked, done_at is written as 0.
     */
    private fun saveState(data: Bundle) {
        val title = mTitleText!!.text.toString()
        val description = mBodyText!!.text.toString()
        val checked = mCheckBox!!.isChecked
        if (description.isEmpty() && title.isEmpty()) return
        data.putLong("_id", id)
        data.putString("title", title)
        data.putString("description", description)
        data.putBoolean("checked", checked)
        data.putInt("created_at", createdAt)
        if (checked) {
            data.putInt("done_at", doneAt)
        } else {
            data.putInt("done_at", 0)
        }
    }

    /**
     * Adds the task keys to the same Bundle the framework saves, which onCreate reads back through
     * fillData.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * Acts only on RESULT_OK with data. For an edit, the returned extras become a ListElement that
     * updates the adapter row with the same id, and then refill the views.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val element = createListElement(data.extras)

                val id = element!!.id
                when (requestCode) {
                    REQUEST_CODE_EDIT -> {
                        val item =
                            createListElement(data.extras) ?: return
                        if (id != ListElement.WRONG_ID) {
                            adapter!!.updateItem(id, item)
                            fillData(data.extras)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when extras is null. Otherwise only fields whose keys are present are set, and
     * the rest keep ListElement's defaults.
     */
    private fun createListElement(extras: Bundle?): ListElement? {
        var listItem: ListElement? = null
        if (extras != null) {
            listItem = ListElement()
            if (extras.containsKey("_id"))
                listItem.id = extras.getLong("_id")
            if (extras.containsKey("title"))
                listItem.title = extras.getString("title")
            if (extras.containsKey("description"))
                listItem.description = extras.getString("description")
            if (extras.containsKey("checked"))
                listItem.isChecked = extras.getBoolean("checked")
            if (extras.containsKey("created_at"))
                listItem.createdAt = extras.getInt("created_at")
            if (extras.containsKey("done_at"))
                listItem.doneAt = extras.getInt("done_at")
        }
        return listItem
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_details, menu)
        return true
    }

    /**
     * setResult must come before super.onBackPressed, which finishes the activity, so the caller
     * receives the current state.
     */
    override fun onBackPressed() {
        val intentMainActivity = Intent()
        val bundle = Bundle()
        saveState(bundle)
        intentMainActivity.putExtras(bundle)
        setResult(Activity.RESULT_OK, intentMainActivity)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete -> {
                openDeleteDialog()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Sends the on-screen values and stored dates under the same keys fillData reads; the
            // result comes back with REQUEST_CODE_EDIT.
            R.id.edit -> {
                val title = mTitleText!!.text.toString()
                val description = mBodyText!!.text.toString()
                val checked = mCheckBox!!.isChecked
                val intent = Intent(this, EditTaskActivity::class.java)
                intent.putExtra("_id", id)
                intent.putExtra("title", title)
                intent.putExtra("description", description)
                intent.putExtra("checked", checked)
                intent.putExtra("created_at", createdAt)
                intent.putExtra("done_at", doneAt)
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQUEST_CODE_EDIT)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Yes returns only "_id" and the marker title, then finishes; No just closes the dialog.
     */
    private fun openDeleteDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.delete_dialog)
        dialog.setPositiveButton(R.string.yes) { dialogInterface, i ->
            val intentMainActivity = Intent()
            val bundle = Bundle()
            bundle.putLong("_id", id)
            // The marker title tells the caller to delete this item
            bundle.putString("title", DELETE_CHECK)
            intentMainActivity.putExtras(bundle)
            setResult(Activity.RESULT_OK, intentMainActivity)
            finish()
        }
        dialog.setNegativeButton(R.string.no) { dialogInterface, i -> }
        dialog.show()
    }

    /**
     * Styles the title and checkbox for the current checked state, then checkBoxChanged sets or
     * clears doneAt to match.
     */
    fun onDoneClick(v: View) {
        if (!mCheckBox!!.isChecked) {
            mTitleText!!.setTypeface(null, Typeface.BOLD)
            mTitleText!!.paintFlags = mCheckBox!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            mCheckBox!!.paintFlags = mCheckBox!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        } else {
            mTitleText!!.setTypeface(null, Typeface.BOLD_ITALIC)
            mTitleText!!.paintFlags = mCheckBox!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            mCheckBox!!.paintFlags = mCheckBox!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        checkBoxChanged()
    }

    /**
     * When checked, shows the done-at views if dates are enabled and keeps any stored doneAt. When
     * unchecked, hides them and resets doneAt to 0, so checking again takes a fresh default.
     */
    private fun checkBoxChanged() {
        val imageViewHintDoneAt: ImageView = findViewById(R.id.ivDoneAtHint)
        val textViewHintDoneAt: TextView = findViewById(R.id.tvDoneAtHint)
        if (mCheckBox!!.isChecked) {
            if (showDates!!) {
                imageViewHintDoneAt.visibility = View.VISIBLE
                textViewHintDoneAt.visibility = View.VISIBLE
                mDoneAt!!.visibility = View.VISIBLE
            }
            if (doneAt != 0) {
                mDoneAt!!.text = dateFormatterFromDB(doneAt)
            } else {
                // With no stored done date, today's date (or the last created-at pick) is taken
                // and shown.
                doneAt = dateFormatterToDB(yearX, monthX, dayX)
                mDoneAt!!.text = dateFormatterToShow(yearX, monthX, dayX)
            }
        } else {
            if (showDates!!) {
                imageViewHintDoneAt.visibility = View.INVISIBLE
                textViewHintDoneAt.visibility = View.INVISIBLE
                mDoneAt!!.visibility = View.INVISIBLE
            }
            doneAt = 0
        }
    }

    /**
     * Parses the same "yyyy MM d" text as dateFormatterToDB but formats it as "d MMMM yyyy".
     * Returns null on a parse failure.
     */
    private fun dateFormatterToShow(year: Int, month: Int, day: Int): String? {
        val dateString = "$year $month $day"
        val parseFormat = SimpleDateFormat("yyyy MM d")
        val saveFormat = SimpleDateFormat("d MMMM yyyy")
        var date: String? = null
        try {
            date = saveFormat.format(parseFormat.parse(dateString))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Dialog ids 0 and 1 are told apart in onCreateDialog, and REQUEST_CODE_EDIT is matched in
     * onActivityResult. DELETE_CHECK is the marker title sent back on delete.
     */
    companion object {
        private const val CREATED_AT_DIALOG_ID = 0
        private const val DONE_AT_DIALOG_ID = 1
        private const val REQUEST_CODE_EDIT = 2
        private const val DELETE_CHECK = "gsvofhgksljcdhfkjgshdfjklhskvjlefhgklcsejrhcgaherpqytpiurtipueryspihfxlkjvhdb0+"
    }
}
