/*
 * Runs the screen for creating or editing one to-do entry. It fills the title, description, done
 * checkbox and created and done dates from the launch intent, or from the saved-state bundle after
 * recreation, and returns the edited fields to the caller in a RESULT_OK intent. Dates are held as
 * yyyyMMdd integers in createdAt and doneAt, and the formatter helpers turn them into "d MMMM
 * yyyy" text for display. saveState writes the same keys that fillData reads, so launch extras,
 * the rotation bundle and the result intent share one layout. After setup, remote config decides
 * whether a banner ad is loaded.
 */
package com.fenvotro.simpleplanner

import android.annotation.SuppressLint
import android.app.Activity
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
import android.app.DatePickerDialog
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@Suppress("INACCESSIBLE_TYPE")
class EditTodoActivity : AppCompatActivity() {

    /**
     * Used only in onCreate, to seed today's date into the X fields and into createdAt.
     */
    private lateinit var calendar: Calendar
    private lateinit var mCreatedAt: TextView
    private lateinit var mDoneAt: TextView

    /**
     * Nullable views that are assigned in onCreate; every later `!!` use relies on onCreate having
     * run findViewById first.
     */
    private var mBodyText: EditText? = null
    private var mTitleText: EditText? = null
    private var mCheckBox: CheckBox? = null

    /**
     * Both hold yyyyMMdd integers, and 0 means "no date". fillData ignores a created_at of 0,
     * checkBoxChanged treats a doneAt of 0 as unset, and saveState sends 0 when the box is
     * unchecked.
     */
    private var doneAt = 0
    private var createdAt = 0
    /**
     * The X fields hold the created date with a 1-based month (1..12). DatePickerDialog works with
     * 0-based months, so onCreateDialog subtracts 1 and the pickers' listeners add it back.
     */
    private var yearX: Int = 0
    private var monthX: Int = 0
    private var dayX: Int = 0
    private var yearY: Int = 0
    private var monthY: Int = 0
    private var dayY: Int = 0

    /**
     * Taken from the "_id" extra when present; otherwise it keeps ListElement.WRONG_ID. saveState
     * writes it back unchanged, so the caller gets the same id it sent.
     */
    private var id = ListElement.WRONG_ID
    private var showDates: Boolean? = true
    private var isBackgroundWhite: Boolean = false

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Ids passed to showDialog by the date click listeners and matched again in onCreateDialog.
     */
    companion object {
        private const val CREATED_AT_DIALOG_ID = 0
        private const val DONE_AT_DIALOG_ID = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)
        // Because the default is R.string.light, a missing "background" preference selects light
        // mode, and any stored value other than that string selects night mode. The mode is set
        // before setContentView, so the layout is inflated after it is chosen.
        if (sharedPreferences.getString("background", getString(R.string.light))
            == getString(R.string.light)
        ) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        setContentView(R.layout.activity_todo_edit)
        mTitleText = findViewById(R.id.edit_title)
        mBodyText = findViewById(R.id.edit_description)
        mCheckBox = findViewById(R.id.check_status)

        //Ставим курсор в конце текста
        mTitleText!!.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            if (b) {
                mTitleText!!.setSelection(mTitleText!!.text.length)
            }
        }
        mBodyText!!.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            if (b) {
                mBodyText!!.setSelection(mBodyText!!.text.length)
            }
        }

        // Вытаскиваем все сохранненные данный, которые нам передает наш Интент, как только заходим в активность как аргумент для fillData
        var extras: Bundle? = savedInstanceState
        // The saved-state bundle is filled by onSaveInstanceState through saveState, so after a
        // rotation it holds the user's unsaved edits and takes priority over the original launch
        // extras.
        if (savedInstanceState == null) {
            extras = intent.extras
        }

        // Для даты и времени сегодняшнее число
        calendar = Calendar.getInstance()
        yearX = calendar[Calendar.YEAR]
        // Calendar.MONTH is 0-based (January is 0), so 1 is added to match the 1-based month used
        // by the formatters and the yyyyMMdd encoding.
        monthX = calendar[Calendar.MONTH] + 1
        dayX = calendar[Calendar.DAY_OF_MONTH]
        yearY = calendar[Calendar.YEAR]
        monthY = calendar[Calendar.MONTH] + 1
        dayY = calendar[Calendar.DAY_OF_MONTH]
        mCreatedAt = findViewById(R.id.m_created_at)
        mDoneAt = findViewById(R.id.m_done_at)
        setDateClickListeners()
        // Defaults the created date to today. fillData runs afterwards and replaces it when the
        // extras carry a non-zero created_at.
        createdAt = dateFormatterToDB(yearX, monthX, dayX)
        mCreatedAt.text = dateFormatterFromDB(createdAt)

        // Задаем изначально (не воспринимают изменения) переменную показать-не-показать
        showDates = sharedPreferences.getBoolean("show_date_switch", true)

        //Если в настройках включено не показывать даты, то не отображаем даты.
        val ivCreatedAtHint = findViewById<ImageView>(R.id.ivCreatedAtHint)
        val tvCreatedAtHint: TextView = findViewById(R.id.tvCreatedAtHint)
        // Only the created-date views are set here; the done-date hint views are shown or hidden
        // by checkBoxChanged.
        if (showDates!!) {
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

        // Runs after the today defaults and the view lookups, so values from the extras overwrite
        // those defaults and can be written into the views.
        fillData(extras)
        loadFirebase()
    }

    private fun loadFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // A minimum fetch interval of 86400 seconds lets a cached config be reused for up to a
        // day.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(86400)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        firebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this, OnCompleteListener<Boolean> { task ->
                if (task.isSuccessful) {
                    firebaseRemoteConfig.activate()
                    val displayAdsString = firebaseRemoteConfig.getString("admob_banner_ads_enabled")
                    val displayAds = displayAdsString.toBoolean()
                    if (displayAds) {
                        displayAds()
                    }
                    val bundle = Bundle()
                    bundle.putBoolean("display_ads", displayAds)
                    mFirebaseAnalytics?.logEvent("display_ads", bundle)
                }
            })
    }

    /**
     * Reached only from the config callback when the flag is true; it initializes the ads SDK and
     * loads a banner into the adView from the layout.
     */
    private fun displayAds() {
        MobileAds.initialize(this) {}
        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun setDateClickListeners() {
        mCreatedAt.setOnClickListener(View.OnClickListener { showDialog(CREATED_AT_DIALOG_ID) })
        mDoneAt.setOnClickListener(View.OnClickListener { showDialog(DONE_AT_DIALOG_ID) })
    }

    /**
     * Both dialogs open on the created date, with 1 taken off the month for the picker. The dialog
     * is shown before getButton is called because an AlertDialog's buttons do not exist until it
     * is shown. Any id other than the two constants leaves dialog null, and `dialog!!` then
     * throws.
     */
    override fun onCreateDialog(id: Int): Dialog? {
        var dialog: DatePickerDialog? = null
        if (id == CREATED_AT_DIALOG_ID) {
            dialog = DatePickerDialog(this, dateCreatedPickerListener, yearX, monthX  - 1, dayX)
        }
        if (id == DONE_AT_DIALOG_ID) {
            dialog = DatePickerDialog(this, dateDonePickerListener, yearX, monthX - 1, dayX)
        }
        assert(dialog != null)
        dialog!!.show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
            resources.getColor(R.color.colorAccent))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            resources.getColor(R.color.colorAccent))
        return dialog
    }

    /**
     * Besides createdAt and its text, this updates the X fields. Later dialogs, and the default
     * done date chosen in checkBoxChanged, then follow the picked created date.
     */
    private val dateCreatedPickerListener =
        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            yearX = year
            monthX = month + 1
            dayX = dayOfMonth
            createdAt = dateFormatterToDB(year, month + 1, dayOfMonth)
            mCreatedAt.text = dateFormatterToShow(year, month + 1, dayOfMonth)
        }
    /**
     * Changes only doneAt and its text; the X fields are left alone.
     */
    private val dateDonePickerListener =
        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            doneAt = dateFormatterToDB(year, month + 1, dayOfMonth)
            mDoneAt.text = dateFormatterToShow(year, month + 1, dayOfMonth)
        }
    /**
     * Joins the three numbers into "year month day", parses that with "yyyy MM d" and re-formats
     * it as "d MMMM yyyy", with the month name in the default locale. On a parse failure it
     * returns null.
     */
    private fun dateFormatterToShow(year: Int, month: Int, day: Int): String? {
        var dateString: String? = null
        val fmt: DateFormat
        val fmtOut: DateFormat
        var date: Date?
        fmt = SimpleDateFormat("yyyy MM d")
        fmtOut = SimpleDateFormat("d MMMM yyyy")
        date = try {
            fmt.parse("$year $month $day")
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
        dateString = fmtOut.format(date)
        return dateString
    }
    /**
     * Uses the same parse as dateFormatterToShow, then formats with "yyyyMMdd", which zero-pads
     * the month and day. Month 3 and day 5 therefore become "03" and "05", giving year*10000 + 305
     * as an Int. On a parse failure it returns the fixed value first stored in dateDB.
     */
    private fun dateFormatterToDB(year: Int, month: Int, day: Int): Int {
        val dateString: String
        var dateDB = 20110111
        val fmt: DateFormat
        val fmtOut: DateFormat
        var date: Date?
        fmt = SimpleDateFormat("yyyy MM d")
        fmtOut = SimpleDateFormat("yyyyMMdd")
        date = try {
            fmt.parse("$year $month $day")
        } catch (e: ParseException) {
            e.printStackTrace()
            return dateDB
        }
        dateString = fmtOut.format(date)
        dateDB = dateString.toInt()
        return dateDB
    }
    /**
     * Reads the integer's digits back with "yyyyMMdd" and returns display text, or null if they do
     * not parse.
     */
    private fun dateFormatterFromDB(dateDB: Int): String? {
        var dateString: String? = null
        val fmt: DateFormat
        val fmtOut: DateFormat
        var date: Date?
        fmt = SimpleDateFormat("yyyyMMdd")
        fmtOut = SimpleDateFormat("d MMMM yyyy")
        date = try {
             fmt.parse("$dateDB")
        } catch (e: ParseException) {
             e.printStackTrace()
             return dateString
        }
        dateString = fmtOut.format(date)
        return dateString
    }
    @SuppressLint("SimpleDateFormat")
    private fun dateFormatterToDB(tvDate: TextView): Int {
        var dateDB = 20110111
        val selectedDate = tvDate.text.toString()
        val fmt = SimpleDateFormat("d MMMM yyyy")
        val fmtOut = SimpleDateFormat("yyyyMMdd")
        val dateString: String
        var date: Date?
        date = try {
            fmt.parse(selectedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return dateDB
        }
        dateString = fmtOut.format(date)
        dateDB = dateString.toInt()
        return dateDB
    }

    /**
     * A non-empty title asks whether to save. An empty title leaves without calling setResult, so
     * the caller gets RESULT_CANCELED and no data.
     */
    override fun onBackPressed() {
        if (!TextUtils.isEmpty(mTitleText!!.text.toString())) {
            openQuitDialog()
        } else {
            super.onBackPressed()
        }
    }
    /**
     * "Yes" returns the data exactly as save() does, "No" finishes without setting a result, and
     * the neutral button only closes the dialog so editing continues.
     */
    private fun openQuitDialog() {
        val quitDialog = AlertDialog.Builder(this)
        quitDialog.setTitle(R.string.save_dialog)
        quitDialog.setPositiveButton(R.string.yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val intent = Intent()
                    val bundle = Bundle()
                    saveState(bundle)
                    intent.putExtras(bundle)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
        quitDialog.setNegativeButton(R.string.no,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })
        quitDialog.setNeutralButton(R.string.cancel) { _, _ -> }
        quitDialog.show()
    }
    /**
     * A title is required: with an empty title, a toast is shown and the screen stays open.
     */
    private fun save() {
        if (TextUtils.isEmpty(mTitleText!!.text.toString())) {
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
     * Each key is optional, and a missing key keeps whatever onCreate set. The keys are read in
     * order, so "checked" is applied before checkBoxChanged runs for "done_at".
     */
    private fun fillData(extras: Bundle?) {
        if (extras != null) {
            if (extras.containsKey("_id")) {
                id = extras.getLong("_id")
            }
            if (extras.containsKey("title")) {
                val title = extras.getString("title")
                mTitleText!!.setText(title)
            }
            if (extras.containsKey("description")) {
                val description = extras.getString("description")
                    mBodyText!!.setText(description)
            }
            if (extras.containsKey("checked")) {
                val checked = extras.getBoolean("checked")
                mCheckBox!!.isChecked = checked
            }
            if (extras.containsKey("created_at")) {
                val extrasCreatedAt = extras.getInt("created_at")
                if (extrasCreatedAt != 0) {
                    createdAt = extrasCreatedAt
                    // Decodes yyyyMMdd arithmetically: dividing by 10000 gives the year, dividing
                    // by 100 then taking % 100 gives the month, and % 100 gives the day. For
                    // example, year*10000 + 1231 yields month 12 and day 31.
                    yearX = extrasCreatedAt / 10000
                    monthX = extrasCreatedAt / 100 % 100
                    dayX = extrasCreatedAt % 100
                    mCreatedAt.text = dateFormatterFromDB(createdAt)
                }
            }
            if (extras.containsKey("done_at")) {
                doneAt = extras.getInt("done_at")
                // With the box checked and a done_at of 0, checkBoxChanged fills in the created
                // date as the done date.
                checkBoxChanged()
            }
        }
        // Checks the launch intent, not the bundle passed in, so the title stays "create" after a
        // rotation of a new entry.
        if (intent.extras == null) {
            // No launch extras means a new note, also after a rotation, so id stays -1.
            setTitle(resources.getString(R.string.create))
        }
    }
    /**
     * Logs an analytics event on every call, including each onSaveInstanceState. If both title and
     * body are empty, nothing is written, so fillData finds none of its keys on recreation.
     */
    private fun saveState(extras: Bundle) {
        val bundle = Bundle()
        bundle.putString("save_todo", "save_todo")
        mFirebaseAnalytics?.logEvent("save_todo", bundle)
        val title = mTitleText!!.text.toString()
        val body = mBodyText!!.text.toString()
        val checked = mCheckBox!!.isChecked
        if (body.isEmpty() && title.isEmpty()){
            return
        }
        extras.putLong("_id", id)
        extras.putString("title", title)
        extras.putString("description", body)
        extras.putBoolean("checked", checked)
        extras.putInt("created_at", createdAt)
        // When the box is unchecked, done_at is always sent as 0, so the stored entry never keeps
        // a done date for an open task.
        if (checked) {
            extras.putInt("done_at", doneAt)
        } else {
            extras.putInt("done_at", 0)
        }
    }
    private fun makeToast() {
        Toast.makeText(
            this@EditTodoActivity, R.string.maintain_title,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Called after super, so the to-do keys sit alongside the system's view state in the same
     * bundle that onCreate later passes to fillData.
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
        return when (item.itemId) {
            // The toolbar's up button follows the same path as the back key, including the save
            // prompt.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.save -> {
                save()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Takes a View so it fits the click-handler signature; it only forwards to checkBoxChanged.
     */
    fun onDoneClick(view: View) {
        checkBoxChanged()
    }
    private fun checkBoxChanged() {
        // Убираем надпись "Выполнено:" и дату завершения если чекбокс не выбран
        val ivDoneAtHint = findViewById<ImageView>(R.id.ivDoneAtHint)
        val tvDoneAtHint: TextView = findViewById(R.id.tvDoneAtHint)
        // Visibility changes only while showDates is true; with dates hidden, the done views keep
        // their current visibility. Checking the box never overwrites an existing doneAt, so a
        // restored date survives.
        if (mCheckBox!!.isChecked) {
            if (showDates!!) {
                ivDoneAtHint.visibility = View.VISIBLE
                tvDoneAtHint.visibility = View.VISIBLE
                mDoneAt.visibility = View.VISIBLE
            }
            // When no done date is set, the created date is taken and shown.
            if (doneAt != 0) {
                mDoneAt.text = dateFormatterFromDB(doneAt)
            } else {
                doneAt = dateFormatterToDB(yearX, monthX, dayX)
                mDoneAt.text = dateFormatterToShow(yearX, monthX , dayX)
            }
        } else {
            if (showDates!!) {
                ivDoneAtHint.visibility = View.INVISIBLE
                tvDoneAtHint.visibility = View.INVISIBLE
                mDoneAt.visibility = View.INVISIBLE
            }
            doneAt = 0 // Убираем дату если чекбокс не выбран
        }
    }
}
