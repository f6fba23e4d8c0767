/*
 * Runs the planner's main screen: a task list shown through CustomAdapter, with a search box, a
 * navigation drawer, a floating button for new tasks and a long-press menu for details, edit and
 * delete. Tapping or choosing a row packs that row's fields into extras and starts DetailsActivity
 * or EditTaskActivity for a result. onActivityResult rebuilds a ListElement from the returned
 * extras and adds, updates or removes it through the adapter, chosen by request code. The current
 * query lives in search and is applied again in onResume and when the menu is rebuilt, while
 * position carries the long-pressed row into the delete dialog. Preference changes re-theme the
 * app or rebuild the adapter, and when forGooglePlay is set the screen checks Firebase Remote
 * Config for a newer version code and logs events to Firebase Analytics.
 */
package com.fenvotro.simpleplanner

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.util.HashMap

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * Active search query, where an empty string means no filter; onResume and onCreateOptionsMenu
     * apply it again when it is not empty.
     */
    private var search = ""
    /**
     * Row index saved by onContextItemSelected and read later by the delete dialog's positive
     * button.
     */
    private var position = 0

    private var searchView: SearchView? = null
    private var adapter: CustomAdapter? = null
    private var listView: ListView? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private lateinit var empty: TextView
    /**
     * Gates both Firebase Analytics logging and the startup update check; with false, neither
     * runs.
     */
    val forGooglePlay = true

    private lateinit var sharedPref: SharedPreferences
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
     * same object is unregistered in onDestroy.
     */
    private lateinit var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "background") setBackground(sharedPreferences)
            // A change to shorten_title_switch replaces the adapter with a new CustomAdapter and
            // attaches it to the list, so rows are built again under the new setting.
            if (key == "shorten_title_switch") {
                adapter = CustomAdapter(this)
                listView?.adapter = adapter
                adapter?.count
            }
        }

        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        // Applied before setContentView so the layout is inflated under the stored night mode.
        setBackground(sharedPref)

        setContentView(R.layout.activity_main)

        // Set main context: the application's, so no destroyed activity stays held.
        context = applicationContext

        // Installing toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        empty = findViewById(R.id.empty)

        listView = findViewById(R.id.list)
        listView?.setDivider(null)
        listView?.onItemClickListener = this
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView)
        adapter = CustomAdapter(this)
        listView?.adapter = adapter
        adapter?.count

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener { createTask() }
        fab.show()

        // Drawer listeners.
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()
        toggle.isDrawerSlideAnimationEnabled = false
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // update_switch defaults to true, and the Ignore button in checkForUpdate turns it off,
        // which stops the check on later starts.
        if (forGooglePlay && sharedPref.getBoolean("update_switch", true)) checkUpdate()
    }

    //====================================== Firebase Analytics ======================================

    fun firebaseLogEvent(string:String, bundle:Bundle?) {
        if(forGooglePlay) {
            // The analytics instance is created on the first call and reused afterwards; both
            // branches then log the same event with the given bundle.
            if (mFirebaseAnalytics == null) {
                // Obtain the FirebaseAnalytics instance from the context the started MainActivity
                // stored: an instance that Android never started has no base context.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context ?: this)
                mFirebaseAnalytics?.logEvent(string, bundle)
            } else if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics?.logEvent(string, bundle)
            }
        }
    }

    //================================================================================================

    // Applies the night mode stored in the "background" preference; below Android 10 the first run stores light.
    private fun setBackground(prefs: SharedPreferences) {
        // From Android 10 the default is the system-default label; below that the default is the
        // literal "getString", which marks a first run.
        var background = if (Build.VERSION.SDK_INT >= 29) {
            prefs.getString("background", getString(R.string.system_default))
        } else {
            prefs.getString("background", "getString")
        }
        // On a first run below Android 10, store the light label and read it back, so this and
        // later runs take the light branch.
        if (background == "getString") {
            val editor = prefs.edit()
            editor.putString("background", getString(R.string.light))
            editor.apply()
            background = prefs.getString("background", getString(R.string.light))
        }
        // The stored value is matched against the localized labels; any other value, including the
        // system-default label, follows the system setting.
        when (background) {
            getString(R.string.light) -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            getString(R.string.dark) -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    //====================================== Check for Updates =======================================

    private val currentVersionCode: Int
        get() {
            // Version code of the installed package, or -1 when the package manager cannot find
            // it.
            try {
                return packageManager.getPackageInfo(packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return -1
        }

    private fun checkUpdate() {
        val mFirebaseRemoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 604800 // 7 days in seconds
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // The default for latest_app_version is the installed code, so when nothing new is fetched
        // the comparison in checkForUpdate finds them equal and shows no dialog.
        val mDefaultConfigMap: MutableMap<String, Any> = HashMap()
        mDefaultConfigMap["latest_app_version"] = currentVersionCode
        mFirebaseRemoteConfig.setDefaultsAsync(mDefaultConfigMap)
        // The listener is tied to this activity and is removed when it stops, so the dialog is
        // only built for a live activity; a failed fetch does nothing.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    mFirebaseRemoteConfig.activate()
                    checkForUpdate(mFirebaseRemoteConfig)
                }
            }
    }

    private fun checkForUpdate(mFirebaseRemoteConfig: FirebaseRemoteConfig) {
        // The remote value is read as a double and truncated to Int; for example, remote 13
        // against installed 12 shows the dialog, while 12 against 12 does not.
        val latestAppVersion = mFirebaseRemoteConfig.getDouble("latest_app_version").toInt()
        if (latestAppVersion > currentVersionCode) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update) { dialog, id ->
                    try {
                        // The Play Store app is tried first; if no activity handles the market
                        // scheme, the store's web page opens instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvotro.simpleplanner")))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.simpleplanner")))
                    }
                    val bundle = Bundle()
                    bundle.putInt("old_version", currentVersionCode)
                    bundle.putInt("new_version", latestAppVersion)
                    firebaseLogEvent("update_yes", bundle)
                }
                .setNegativeButton(R.string.later) { dialog, id -> }
                .setNeutralButton(R.string.ignore) { dialog, id ->
                    val editor = sharedPref.edit()
                    // Ignore turns the preference off, so onCreate skips checkUpdate on later
                    // starts; the event logged below records that choice.
                    editor.putBoolean("update_switch", false)
                    editor.apply()

                    val bundle = Bundle()
                    bundle.putInt("old_version", currentVersionCode)
                    bundle.putInt("new_version", latestAppVersion)
                    bundle.putBoolean("update_switch", false)
                    firebaseLogEvent("update_ignore", bundle)
                }
            val updateDialog = builder.create()
            updateDialog.show()
        }
    }

    //================================================================================================

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        // The search widget is the menu item's action view, kept in a field so onBackPressed can
        // collapse it.
        searchView = menu.findItem(R.id.menu_item_search).actionView as SearchView
        val editText: EditText = searchView!!.findViewById(R.id.search_src_text)


        // When the menu is rebuilt while a query is still held, the list is filtered again with
        // it.
        if (search != "") adapter!!.refresh(search, empty)
        editText.setHintTextColor(this.resources.getColor(R.color.colorTextHint))

        // Closing the search clears both the filter and the held query; returning false lets
        // SearchView clear and collapse itself.
        searchView!!.setOnCloseListener {
            adapter!!.refresh(null, empty)
            search = ""
            false
        }
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(searchWord: String): Boolean {
                var result = true
                // With live search off, returning false leaves text changes to SearchView's
                // default handling, so only a submit filters the list.
                if (sharedPref.getBoolean("live_search_switch", true)) {
                    adapter!!.refresh(searchWord, empty)
                    search = searchWord
                    val bundle = Bundle()
                    bundle.putString("type", "live_search")
                    firebaseLogEvent("search", bundle)
                } else {
                    result = false
                }
                return result
            }

            override fun onQueryTextSubmit(searchWord: String): Boolean {
                adapter!!.refresh(searchWord, empty)
                search = searchWord
                val bundle = Bundle()
                bundle.putString("type", "submit")
                firebaseLogEvent("search", bundle)
                return true
            }
        })
        return true
    }

    override fun onBackPressed() {
        val dl = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (dl.isDrawerOpen(GravityCompat.START)) {
            dl.closeDrawer(GravityCompat.START)
        } else if (!searchView!!.isIconified) {
            searchView!!.isIconified = true
        } else {
            // A second press must come within 2000 ms of the first to leave the app. For example,
            // a press at t shows the toast, and another at t+1500 finishes, while one at t+2500
            // shows the toast again. back_pressed lives in the companion, so it outlasts a single
            // activity instance.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(baseContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
                back_pressed = System.currentTimeMillis()
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when(item.itemId) {
            R.id.nav_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            R.id.nav_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
        // The drawer closes for every selected item, including ones with no branch above.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val listElement = adapter!!.getItem(position)
        val intent = Intent(this, DetailsActivity::class.java)

        // These extras keys match the ones createListElement reads back from the result.
        intent.putExtra("_id", listElement.id)
        intent.putExtra("title", listElement.title)
        intent.putExtra("created_at", listElement.createdAt)
        intent.putExtra("description", listElement.description)
        intent.putExtra("checked", listElement.isChecked)
        intent.putExtra("done_at", listElement.doneAt)

        // The result comes back to onActivityResult under REQUEST_CODE_DETAILS.
        startActivityForResult(intent, REQUEST_CODE_DETAILS)
    }

    //====================================== Context Menu Items ======================================

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // These menu ids share numeric values with the request codes, but the two sets are
        // compared in separate methods.
        menu.add(0, DETAILS_ID, 0, R.string.details)
        menu.add(0, EDIT_ID, 0, R.string.edit)
        menu.add(0, DELETE_ID, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val menuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo

        // Save element position.
        position = menuInfo.position

        val listElement = adapter!!.getItem(position)
        val intent: Intent
        when (item.itemId) {
            // Delete only opens a confirmation dialog; the removal itself happens there, using the
            // saved position.
            DELETE_ID -> {
                openDeleteDialog()
                return true
            }
            EDIT_ID -> {
                intent = Intent(this, EditTaskActivity::class.java)
                intent.putExtra("_id", listElement.id)
                intent.putExtra("title", listElement.title)
                intent.putExtra("created_at", listElement.createdAt)
                intent.putExtra("description", listElement.description)
                intent.putExtra("checked", listElement.isChecked)
                intent.putExtra("done_at", listElement.doneAt)
                startActivityForResult(intent, REQUEST_CODE_EDIT)
                return true
            }
            DETAILS_ID -> {
                intent = Intent(this, DetailsActivity::class.java)
                intent.putExtra("_id", listElement.id)
                intent.putExtra("title", listElement.title)
                intent.putExtra("created_at", listElement.createdAt)
                intent.putExtra("description", listElement.description)
                intent.putExtra("checked", listElement.isChecked)
                intent.putExtra("done_at", listElement.doneAt)
                startActivityForResult(intent, REQUEST_CODE_DETAILS)
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    private fun openDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.delete_dialog)
        // Yes removes the row by the adapter's item id for the saved position; No and Cancel both
        // just close the dialog.
        builder.setPositiveButton(R.string.yes) { dialog, which -> adapter!!.removeItem(adapter!!.getItemId(position)) }
        builder.setNegativeButton(R.string.no) { dialog, which -> }
        builder.setNeutralButton(R.string.cancel) { dialog, which -> }
        builder.show()
    }

    //================================================================================================

    // Getting results from EditTaskActivity and DetailsActivity, create new item.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // The id is taken from the returned extras and is compared with ListElement.WRONG_ID
            // before an edit or details result changes any row.
            val listElement = createListElement(data.extras)
            val id = listElement!!.id
            when(requestCode) {
                REQUEST_CODE_CREATE -> {
                    // Each branch builds a fresh element from the same extras.
                    val addition = createListElement(data.extras) ?: return
                    adapter!!.addItem(addition)
                }
                REQUEST_CODE_EDIT -> {
                    val item = createListElement(data.extras) ?: return
                    if (id != ListElement.WRONG_ID) adapter!!.updateItem(id, item)
                }
                REQUEST_CODE_DETAILS -> {
                    val item = createListElement(data.extras) ?: return
                    if (id != ListElement.WRONG_ID) {
                        // A details result that carries the DELETE_CHECK title removes the row;
                        // any other title updates it in place.
                        if (item.title == DELETE_CHECK) adapter!!.removeItem(id) else adapter!!.updateItem(id, item)
                    }
                }
            }
        }
    }

    /**
     * Returns null only when extras is null; keys missing from the bundle leave the ListElement's
     * own defaults in place.
     */
    private fun createListElement(extras: Bundle?): ListElement? {
        var listElement: ListElement? = null
        if (extras != null) {
            listElement = ListElement()
            if (extras.containsKey("_id")) {
                listElement.id = extras.getLong("_id")
            }
            if (extras.containsKey("title")) {
                listElement.title = extras.getString("title")
            }
            if (extras.containsKey("description")) {
                listElement.description = extras.getString("description")
            }
            if (extras.containsKey("checked")) {
                listElement.isChecked = extras.getBoolean("checked")
            }
            if (extras.containsKey("created_at")) {
                listElement.createdAt = extras.getInt("created_at")
            }
            if (extras.containsKey("done_at")) {
                listElement.doneAt = extras.getInt("done_at")
            }
        }
        return listElement
    }

    private fun createTask() {
        val bundle = Bundle()
        bundle.putString("create_task", "create_task")
        firebaseLogEvent("create_task", bundle)
        // The editor opens with no extras, and its result arrives under REQUEST_CODE_CREATE, where
        // it is added as a new item.
        startActivityForResult(Intent(this, EditTaskActivity::class.java), REQUEST_CODE_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registrations made in onCreate and onResume.
        sharedPref.unregisterOnSharedPreferenceChangeListener(sharedPrefListener)
        adapter!!.onDestroy()
    }

    override fun onResume() {
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)

        // Reloads the unfiltered list first, then applies any held query on top of it.
        adapter!!.refresh(null, empty)
        if (search != "") adapter!!.refresh(search, empty)

        super.onResume()
    }

    companion object {
        /**
         * Time in milliseconds of the last back press that showed the toast; it is static, so it
         * persists across activity instances.
         */
        private var back_pressed :Long = 0

        // Constants.
        private const val REQUEST_CODE_CREATE = 1
        /**
         * Request codes tell onActivityResult which child activity a result belongs to.
         */
        private const val REQUEST_CODE_EDIT = 2
        private const val REQUEST_CODE_DETAILS = 3
        /**
         * Context-menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
         */
        private const val EDIT_ID = 3
        private const val DETAILS_ID = 4
        private const val DELETE_ID = 2

        /**
         * The title value a DetailsActivity result uses to ask for the row's removal.
         */
        private const val DELETE_CHECK = "gsvofhgksljcdhfkjgshdfjklhskvjlefhgklcsejrhcgaherpqytpiurtipueryspihfxlkjvhdb0+"

        /**
         * Holds the application context statically and is set in every onCreate.
         */
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
            /**
             * Only this class assigns it, in onCreate, while other code can read it.
             */
            private set

    }
}
