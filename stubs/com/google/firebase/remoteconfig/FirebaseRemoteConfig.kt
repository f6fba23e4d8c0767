// Stand-in for the Firebase Remote Config client (the SDK is served in no version): defaults from a
// map or a defaults XML resource, fetch from RemoteConfigServer, activate, and typed reads that fall
// back to the defaults.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.res.XmlResourceParser

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }

    /** Fetches are not throttled here, so the settings change nothing. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads a defaults file: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val map = HashMap<String, Any>()
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.END_TAG -> tag = null
                XmlResourceParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> map[key!!] = parser.text.trim()
                }
            }
        }
        parser.close()
        return setDefaultsAsync(map)
    }

    /**
     * Fetches synchronously from RemoteConfigServer and returns a completed task, unlike the SDK,
     * which fetches over the network and completes later.
     */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        fetched = RemoteConfigServer.fetch()
        return activate()
    }

    /** Makes the last fetched values active; true when that changed them. */
    @Synchronized
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        fetched = null
        val changed = values != active
        active = values
        return Tasks.forResult(changed)
    }

    @Synchronized
    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0
}
