/*
 * Function object that sets a Remote Config settings builder's minimum fetch interval to 60
 * seconds.
 */
package com.dravanex.downloaderfortriller

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

internal object MinFetchInterval60Settings : (FirebaseRemoteConfigSettings.Builder) -> Unit {
    override fun invoke(settings: FirebaseRemoteConfigSettings.Builder) {
        settings.minimumFetchIntervalInSeconds = 60
    }
}
