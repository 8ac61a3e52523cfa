// Stand-in for Firebase Remote Config (firebase-config is not served here, and there is no config
// server): setDefaultsAsync reads a defaults XML resource (<defaultsMap><entry><key/><value/>),
// fetchAndActivate completes at once and activates those defaults, and the getters answer from the
// active values, with 0, false and "" for a missing key as Firebase does.
package com.google.firebase.remoteconfig

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /** No server is asked, so the fetch interval has nothing to limit. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * Entries are merged into the defaults already held, while Firebase replaces the whole
     * defaults set with the new resource.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = context.resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") key = null
                }
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value" && key != null) defaults[key!!] = parser.text
                XmlPullParser.END_TAG -> {
                    if (parser.name == "value" && key != null) defaults.putIfAbsent(key!!, "")
                    tag = null
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    /** No server answers here: the defaults are what gets activated. */
    fun fetchAndActivate(): Task<Boolean> {
        val changed = active != defaults
        active.clear()
        active.putAll(defaults)
        return Tasks.forResult(changed)
    }

    /**
     * The getters read only activated values, so a default that is set but not yet activated gives
     * "" here. Firebase's getters fall back to the defaults.
     */
    fun getString(key: String): String = active[key] ?: ""

    fun getLong(key: String): Long = active[key]?.trim()?.toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = active[key]?.trim()?.lowercase() in TRUE_VALUES

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            // Firebase initialises itself from a content provider; the stand-in asks the running
            // application instead, and keeps one instance per application.
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
            if (instance?.context !== app) instance = FirebaseRemoteConfig(app)
            return instance!!
        }
    }
}
