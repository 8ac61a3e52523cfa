// Stand-in for firebase-config's settings (not served here): only the fetch interval is kept.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {

    class Builder {
        /**
         * A negative interval is accepted here, while Firebase's builder throws
         * IllegalArgumentException for one.
         */
        var minimumFetchIntervalInSeconds: Long = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
