/*
 * Normalizes links that contain v.triller.co and builds the default download folder path under
 * external storage.
 */
package com.dravanex.downloaderfortriller.util

import android.os.Environment
import android.util.Log

import java.io.File

object StringUtil {
    const val TAG = "StringUtils"

    fun isTrillerLink(url: String): String {
        var result = ""
        return if (url.contains("v.triller.co")) {
            try {
                val start = url.indexOf("v.triller.co")
                val linkWithOutHttp = url.substring(start)
                try {
                    result = "https://$linkWithOutHttp"
                    result
                } catch (e: Exception) {
                    Log.e(TAG, "check start link error : $e")
                    linkWithOutHttp
                }
            } catch (e: Exception) {
                Log.e(TAG, "check start link error : $e")
                result
            }
        } else {
            result
        }
    }

    fun defaultFolder(): String {
        return File(Environment.getExternalStorageDirectory(), "DownloaderTriller").absolutePath
    }
}
