// Stand-in for the Firebase Remote Config server (the SDK and its server are served in no version):
// the values published for the app. None until a test or a run publishes one.
package com.google.firebase.remoteconfig

object RemoteConfigServer {
    private val published = HashMap<String, String>()

    @JvmStatic
    @Synchronized
    fun publish(key: String, value: String) {
        published[key] = value
    }

    @JvmStatic
    @Synchronized
    fun clear() = published.clear()

    @Synchronized
    internal fun fetch(): Map<String, String> = HashMap(published)
}
