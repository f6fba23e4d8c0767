// Stand-in for the Firebase Remote Config client's settings (the SDK is served in no version).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {

    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder {
            minimumFetchIntervalInSeconds = seconds
            return this
        }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
