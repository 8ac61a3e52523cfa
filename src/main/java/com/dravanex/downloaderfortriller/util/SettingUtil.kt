/*
 * Wraps one private SharedPreferences file named "setting" that holds first-launch flags, the
 * download folder and ad flags. init must run before any other call, because preferences and
 * editor are lateinit and accessing them throws until they are set. All setters share one Editor
 * and write synchronously with commit. isRemoveAds reports ads as removed while the stored time is
 * still in the future, or permanently once removeAds has set its flag.
 */
package com.dravanex.downloaderfortriller.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SettingUtil {
    const val TAG = "SettingUtils"
    lateinit var preferences: SharedPreferences
    /**
     * Shared by every setter, so pending puts collect in this one Editor until the next commit
     * writes them.
     */
    lateinit var editor: SharedPreferences.Editor

    const val FIRST_RUN = "first"
    const val FOLDER = "folder"
    const val FIRST_HOME = "home"
    const val FIRST_DOWNLOAD = "download"
    const val REMOVE_ADS_TIME = "time"
    const val REMOVE_ADS = "remove_ads"
    const val SHOW_ADS = "show_ads"

    fun init(context: Context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    fun firstRun(): Boolean {
        return preferences.getBoolean(FIRST_RUN, true)
    }

    fun setFirstRun() {
        editor.putBoolean(FIRST_RUN, false)
        // Seeds the folder with the default path, so getFolder returns a path after the first run.
        editor.putString(FOLDER, StringUtil.defaultFolder())
        editor.commit()
    }

    fun firstHome(): Boolean {
        return preferences.getBoolean(FIRST_HOME, true)
    }

    fun setFirstHome() {
        editor.putBoolean(FIRST_HOME, false)
        editor.commit()
    }

    fun firstDownload(): Boolean {
        return preferences.getBoolean(FIRST_DOWNLOAD, true)
    }

    fun setFirstDownload() {
        editor.putBoolean(FIRST_DOWNLOAD, false)
        editor.commit()
    }

    /**
     * isRemoveAds returns true until System.currentTimeMillis passes this value, e.g. now + 600000
     * gives ten minutes.
     */
    fun setRemoveAdsTime(time: Long) {
        editor.putLong(REMOVE_ADS_TIME, time)
        editor.commit()
    }

    fun getRemoveAdsTime() = preferences.getLong(REMOVE_ADS_TIME, 0)

    fun removeAds() {
        editor.putBoolean(REMOVE_ADS, true)
        editor.commit()
    }

    fun isRemoveAdsCompletely() = preferences.getBoolean(REMOVE_ADS, false)

    fun isRemoveAds(): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime < preferences.getLong(REMOVE_ADS_TIME, 0)) {
            Log.d(TAG, "Remove ads in 10 minutes")
            true
        } else {
            if (preferences.getBoolean(REMOVE_ADS, false)) {
                Log.d(TAG, "Remove ads completely")
                true
            } else {
                false
            }
        }
    }

    fun setFolder(path: String) {
        editor.putString(FOLDER, path)
        editor.commit()
    }

    /**
     * Returns an empty string if neither setFirstRun nor setFolder has stored a path.
     */
    fun getFolder() = preferences.getString(FOLDER, "").toString()

    fun setShowAds(value: Boolean) {
        editor.putBoolean(SHOW_ADS, value)
        editor.commit()
    }

    fun getShowAds() = preferences.getBoolean(SHOW_ADS, false)
}
