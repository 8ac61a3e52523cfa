/*
 * Pulls the audio out of a video into a new mp3 file on a background thread, then points the
 * stored video at that file. doInBackground takes the Video as its first argument and keeps it in
 * the video field. It creates the folder and an empty target file, hands the video's url and the
 * file's path to AudioExtractor, and returns the new path, or "" on any failure. onPostExecute
 * reads the same field on the main thread and turns the result into a view model update plus
 * convertSuccess, or into convertError.
 */
package com.dravanex.downloaderfortriller.task

import android.os.AsyncTask
import android.util.Log
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.AudioExtractor
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.viewmodel.VideoViewModel
import java.io.File

class ConvertToMp3(var viewModel: VideoViewModel, var convertEvent: ConvertEvent) : AsyncTask<Video, Unit, String>() {

    var video: Video? = null


    override fun doInBackground(vararg param: Video?): String? {
        Log.d(TAG, "Start convert to mp3")
        video = param[0]
        // An empty result is what onPostExecute treats as failure, so a missing url goes straight
        // to convertError.
        if (video!!.url.isNullOrEmpty()) {
            return ""
        }
        try {
            val folder = File(SettingUtil.getFolder())
            if (!folder.exists()) {
                folder.mkdir()
            }

            // The millisecond timestamp gives each run a new file name, so earlier conversions are
            // not overwritten.
            val mp3File = File(folder.absolutePath + "/sound_" + System.currentTimeMillis() + ".mp3")
            if (!mp3File.exists()) {
                mp3File.createNewFile()
            }

            val audioExtractor = AudioExtractor()
            audioExtractor.genVideoUsingMuxer(video!!.url, mp3File.absolutePath, -1, -1, true, false)
            return mp3File.path
        } catch (e: Exception) {
            Log.e(TAG, "Convert mp3 error : " + e.toString())
        }
        return ""
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (result != null && result != "") {
            Log.d(TAG, "Convert to mp3 success")
            // The file at the old path is removed before the path is replaced, so only the mp3
            // stays on disk.
            val file = File(video!!.path)
            if (file.exists()) {
                file.delete()
            }
            video!!.path = result
            viewModel.update(video!!)
            convertEvent.convertSuccess(result)
        } else {
            Log.d(TAG, "Convert to mp3 error")
            convertEvent.convertError()
        }
    }

    companion object {
        const val TAG = "ConvertToMp3"
    }

    interface ConvertEvent {
        fun convertSuccess(fileMp3: String)
        fun convertError()
    }
}
