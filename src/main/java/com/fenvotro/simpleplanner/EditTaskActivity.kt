/*
 * Edits one task's title, description, done flag and its created and done dates, then hands them
 * back to the caller as result extras. onCreate sets defaults from today's date and fills the
 * fields through fillData from saved state or launch extras. Date pickers and checkBoxChanged keep
 * the yyyyMMdd integers createdAt and doneAt in step with their text views. Saving, from the menu
 * or the back-press dialog, packs every field through saveState into an Intent returned with
 * RESULT_OK. saveState also runs in onSaveInstanceState, so a recreated screen reads back the same
 * keys.
 */
package com.fenvotro.simpleplanner

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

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
import java.util.Date

class EditTaskActivity : AppCompatActivity() {

    companion object {
        private const val CREATED_AT_DIALOG_ID = 0
        private const val DONE_AT_DIALOG_ID = 1
    }

    /**
     * Stays WRONG_ID unless an "_id" extra is present, and is passed back unchanged under "_id"
     * when saving.
     */
    private var id: Long = ListElement.WRONG_ID
    private lateinit var mTitleText: EditText
    private lateinit var mBodyText: EditText
    private lateinit var mCheckBox: CheckBox
    private lateinit var mCreatedAt: TextView
    private lateinit var mDoneAt: TextView
    private lateinit var calendar: Calendar
    /**
     * yearX, monthX and dayX hold a 1-based month and start as today; the created-at picker
     * updates them, and they seed both pickers and the default done date.
     */
    private var yearX: Int = 0
    private var yearY: Int = 0
    private var monthX: Int = 0
    private var monthY: Int = 0
    private var dayX: Int = 0
    private var dayY: Int = 0
    /**
     * Both dates are stored as yyyyMMdd integers; a doneAt of 0 means no done date is set.
     */
    private var createdAt: Int = 0
    private var doneAt: Int = 0
    private var showDates: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.activity_task_edit)
        mTitleText = findViewById(R.id.edit_title)
        mBodyText = findViewById(R.id.edit_description)
        mCheckBox = findViewById(R.id.check_status)
        // Putting the cursor after the last character on focus lets the user keep typing at the
        // end instead of where they tapped.
        mTitleText.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    mTitleText.setSelection(mTitleText.text.length)
                }
            }
        mBodyText.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    mBodyText.setSelection(mBodyText.text.length)
                }
            }
        // Saved state wins over the launch extras, so edits made before a rotation are not
        // replaced by the task's original values.
        val extras = savedInstanceState ?: intent.extras
        calendar = Calendar.getInstance()
        yearX = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based months the formatters
        // expect.
        monthX = calendar.get(Calendar.MONTH) + 1
        dayX = calendar.get(Calendar.DAY_OF_MONTH)
        yearY = calendar.get(Calendar.YEAR)
        monthY = calendar.get(Calendar.MONTH) + 1
        dayY = calendar.get(Calendar.DAY_OF_MONTH)
        mCreatedAt = findViewById(R.id.m_created_at)
        mDoneAt = findViewById(R.id.m_done_at)
        setDateClickListeners()
        // Today becomes the default created date; fillData overwrites it only when the extras
        // carry a non-zero created_at.
        createdAt = dateFormatterToDB(yearX, monthX, dayX)
        mCreatedAt.text = dateFormatterFromDB(createdAt)
        showDates = preferences.getBoolean("show_date_switch", true)
        val ivCreatedAtHint: ImageView = findViewById(R.id.ivCreatedAtHint)
        val tvCreatedAtHint: TextView = findViewById(R.id.tvCreatedAtHint)
        // INVISIBLE rather than GONE hides the date views while keeping their space in the layout.
        if (showDates) {
            ivCreatedAtHint.visibility = View.VISIBLE
            tvCreatedAtHint.visibility = View.VISIBLE
            mCreatedAt.visibility = View.VISIBLE
            mDoneAt.visibility = View.VISIBLE
        } else {
            ivCreatedAtHint.visibility = View.INVISIBLE
            tvCreatedAtHint.visibility = View.INVISIBLE
            mCreatedAt.visibility = View.INVISIBLE
            mDoneAt.visibility = View.INVISIBLE
        }
        // Runs after the defaults above, so any values present in the bundle replace them.
        fillData(extras)
        if (MainActivity().forGooglePlay) {
            loadFirebase()
        } else {
            displayAds()
        }
    }

    private fun loadFirebase() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // 86400 seconds, one day, is the shortest gap allowed between fetches from the server.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(86400)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Passing the activity ties the listener to its lifecycle, so it is not called after the
        // activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(
            this
        ) { task ->
            if (task.isSuccessful) {
                remoteConfig.activate()
                // String.toBoolean is true only for "true" in any letter case, so a missing or
                // different value leaves ads off.
                val result = remoteConfig.getString("admob_banner_ads_enabled").toBoolean()
                if (result) {
                    displayAds()
                }
                val parameters = Bundle()
                parameters.putBoolean("display_ads", result)
                MainActivity().firebaseLogEvent("display_ads", parameters)
            }
        }
    }

    private fun displayAds() {
        // Initialises the ads SDK, then requests a banner for the AdView in the layout.
        MobileAds.initialize(this) { }
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    /**
     * showDialog looks up the dialog through onCreateDialog with these ids.
     */
    private fun setDateClickListeners() {
        mCreatedAt.setOnClickListener {
            showDialog(CREATED_AT_DIALOG_ID)
        }
        mDoneAt.setOnClickListener {
            showDialog(DONE_AT_DIALOG_ID)
        }
    }

    /**
     * Both pickers open on the date held in yearX, monthX and dayX; the month is reduced by 1
     * because DatePickerDialog counts months from 0.
     */
    override fun onCreateDialog(dialogId: Int): Dialog? {
        var picker: DatePickerDialog? = null
        if (dialogId == CREATED_AT_DIALOG_ID)
            picker = DatePickerDialog(
                this,
                dateCreatedPickerListener, yearX, monthX - 1, dayX
            )
        if (dialogId == DONE_AT_DIALOG_ID)
            picker = DatePickerDialog(
                this,
                dateDonePickerListener, yearX, monthX - 1, dayX
            )
        assert(picker != null)
        picker!!.show()
        // The buttons are created when the dialog is shown, so the recolouring has to come after
        // show().
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorAccent))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.colorAccent))
        return picker
    }

    /**
     * Updating yearX, monthX and dayX here makes a later default done date and the next picker
     * start from the chosen created date.
     */
    private val dateCreatedPickerListener: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            yearX = selectedYear
            monthX = selectedMonth + 1
            dayX = selectedDay
            createdAt = dateFormatterToDB(selectedYear, selectedMonth + 1, selectedDay)
            mCreatedAt.text = dateFormatterToShow(selectedYear, selectedMonth + 1, selectedDay)
        }

    /**
     * Sets only the done date; it leaves yearX, monthX and dayX alone, so picking a done date
     * never moves the created-at default.
     */
    private val dateDonePickerListener: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            doneAt = dateFormatterToDB(selectedYear, selectedMonth + 1, selectedDay)
            mDoneAt.text = dateFormatterToShow(selectedYear, selectedMonth + 1, selectedDay)
        }

    /**
     * Builds "year month day" text, parses it and reformats it as day, full month name and year in
     * the default locale. Returns null if parsing fails.
     */
    private fun dateFormatterToShow(year: Int, month: Int, day: Int): String? {
        val inFormat = SimpleDateFormat("yyyy MM d")
        val outFormat = SimpleDateFormat("d MMMM yyyy")
        var shortDate: Date? = null
        try {
            shortDate = inFormat.parse("$year $month $day")
            return outFormat.format(shortDate!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The date is packed into one sortable integer: the year digits followed by a two-digit month
     * and day, so month 3 and day 5 end in 0305. A fixed fallback number is returned when parsing
     * fails.
     */
    private fun dateFormatterToDB(year: Int, month: Int, day: Int): Int {
        val inFormat = SimpleDateFormat("yyyy MM d")
        val outFormat = SimpleDateFormat("yyyyMMdd")
        var shortDate: Date? = null
        try {
            shortDate = inFormat.parse("$year $month $day")
            return Integer.parseInt(outFormat.format(shortDate!!))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 20110111
    }

    /**
     * Reverses dateFormatterToDB for display and returns null when the integer cannot be parsed as
     * yyyyMMdd.
     */
    private fun dateFormatterFromDB(dateDB: Int): String? {
        val inFormat = SimpleDateFormat("yyyyMMdd")
        val outFormat = SimpleDateFormat("d MMMM yyyy")
        var shortDate: Date? = null
        try {
            shortDate = inFormat.parse("$dateDB")
            return outFormat.format(shortDate!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reads the displayed text back, so it only parses if that text was written in the same "d
     * MMMM yyyy" form and locale.
     */
    private fun dateFormatterToDB(tvDate: TextView): Int {
        val selectedDate = tvDate.text.toString()
        val inFormat = SimpleDateFormat("d MMMM yyyy")
        val outFormat = SimpleDateFormat("yyyyMMdd")
        var shortDate: Date? = null
        try {
            shortDate = inFormat.parse(selectedDate)
            return Integer.parseInt(outFormat.format(shortDate!!))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 20110111
    }

    /**
     * With an empty title the screen closes without setting a result; otherwise the user is asked
     * whether to save first.
     */
    override fun onBackPressed() {
        if (!TextUtils.isEmpty(mTitleText.text.toString())) {
            openQuitDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * "Yes" returns the edits with RESULT_OK, "No" closes without a result, and the neutral button
     * just dismisses the dialog and keeps editing.
     */
    private fun openQuitDialog() {
        val quitDialog = AlertDialog.Builder(this)
        quitDialog.setTitle(R.string.save_dialog)

        quitDialog.setPositiveButton(R.string.yes) { _, _ ->
            val intent = Intent()
            val bundle = Bundle()
            saveState(bundle)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        quitDialog.setNegativeButton(R.string.no) { _, _ -> finish() }

        quitDialog.setNeutralButton(R.string.cancel) { _, _ -> }

        quitDialog.show()
    }

    /**
     * A title is required before saving; without one the screen stays open and shows a toast.
     */
    private fun save() {
        if (TextUtils.isEmpty(mTitleText.text.toString())) {
            makeToast()
        } else {
            val intent = Intent()
            val bundle = Bundle()
            saveState(bundle)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Only keys present in the bundle overwrite the defaults; a screen started without extras is
     * a new task, also after a rotation, so the title is set to the create string.
     */
    private fun fillData(extras: Bundle?) {
        if (extras != null) {
            if (extras.containsKey("_id")) {
                id = extras.getLong("_id")
            }
            if (extras.containsKey("title")) {
                mTitleText.setText(extras.getString("title"))
            }
            if (extras.containsKey("description")) {
                mBodyText.setText(extras.getString("description"))
            }
            if (extras.containsKey("checked")) {
                mCheckBox.isChecked = extras.getBoolean("checked")
            }
            if (extras.containsKey("created_at")) {
                val extrasCreatedAt = extras.getInt("created_at")
                if (extrasCreatedAt != 0) {
                    createdAt = extrasCreatedAt
                    mCreatedAt.text = dateFormatterFromDB(createdAt)
                }
            }
            if (extras.containsKey("done_at")) {
                doneAt = extras.getInt("done_at")
                checkBoxChanged()
            }
        }
        if (intent.extras == null) {
            title = resources.getString(R.string.create)
        }
    }

    /**
     * Logs a save event first, then writes the fields only if the title or description has text.
     * If both are empty, nothing is put in the bundle.
     */
    private fun saveState(extras: Bundle) {
        val parameters = Bundle()
        parameters.putString("save_task", "save_task")
        MainActivity().firebaseLogEvent("save_task", parameters)
        val title = mTitleText.text.toString()
        val body = mBodyText.text.toString()
        val checked = mCheckBox.isChecked
        if (body.isEmpty() && title.isEmpty()) {
            return
        }
        extras.putLong("_id", id)
        extras.putString("title", title)
        extras.putString("description", body)
        extras.putBoolean("checked", checked)
        extras.putInt("created_at", createdAt)
        // A done date is kept only while the task is checked; an unchecked task always returns
        // done_at as 0.
        if (checked) {
            extras.putInt("done_at", doneAt)
        } else {
            extras.putInt("done_at", 0)
        }
    }

    private fun makeToast() {
        Toast.makeText(this, R.string.maintain_title, Toast.LENGTH_LONG).show()
    }

    /**
     * The same keys that saveState writes are read back by fillData when onCreate gets this
     * bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
                save()
            }

            // The toolbar's up arrow goes through onBackPressed so it gets the same save prompt as
            // the back key.
            android.R.id.home -> { onBackPressed() }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The View parameter is required by the click-handler signature and is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDoneClick(view: View) {
        checkBoxChanged()
    }

    /**
     * fillData calls this after restoring done_at so the done views match the restored checkbox.
     * Unchecking clears doneAt, so checking again picks up the yearX, monthX and dayX date anew.
     */
    private fun checkBoxChanged() {
        val ivDoneAtHint: ImageView = findViewById(R.id.ivDoneAtHint)
        val tvDoneAtHint: TextView = findViewById(R.id.tvDoneAtHint)
        if (mCheckBox.isChecked) {
            if (showDates) {
                ivDoneAtHint.visibility = View.VISIBLE
                tvDoneAtHint.visibility = View.VISIBLE
                mDoneAt.visibility = View.VISIBLE
            }
            // A stored done date of zero means none was picked yet, so the date held in yearX,
            // monthX and dayX, which start as today and follow the created-at picker, is taken and
            // shown.
            if (doneAt != 0) {
                mDoneAt.text = dateFormatterFromDB(doneAt)
            } else {
                doneAt = dateFormatterToDB(yearX, monthX, dayX)
                mDoneAt.text = dateFormatterToShow(yearX, monthX, dayX)
            }
        } else {
            if (showDates) {
                ivDoneAtHint.visibility = View.INVISIBLE
                tvDoneAtHint.visibility = View.INVISIBLE
                mDoneAt.visibility = View.INVISIBLE
            }
            doneAt = 0
        }
    }
}
