/*
 * Sets an activity's requested orientation to landscape or portrait, or clears it.
 */
package com.dravanex.downloaderfortriller.util

import android.app.Activity
import android.content.pm.ActivityInfo

object OrientationUtils {
    fun lockOrientationLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun lockOrientationPortrait(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * UNSPECIFIED hands orientation back to the system, undoing either lock above.
     */
    fun unlockOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
