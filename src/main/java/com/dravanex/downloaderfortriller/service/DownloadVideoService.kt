/*
 * Bound service that downloads one video at a time and saves it, reporting through local
 * broadcasts. A client binds, gets the service from MyBinder and calls setLink. downloadFile then
 * requests the URL with Retrofit and hands a successful response to TaskDownload, whose background
 * thread runs writeFile. writeFile copies the stream to a file in the configured folder before
 * Android O, or to a MediaStore Movies entry from O on, and broadcasts progress after each chunk.
 * taskDownload is the shared handle that cancel and stopService cancel and that writeFile polls to
 * stop early.
 */
package com.dravanex.downloaderfortriller.service

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dravanex.downloaderfortriller.dialog.DownloadDialog
import com.dravanex.downloaderfortriller.entity.ResultDownload
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.util.StringUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadVideoService : Service() {

    var myBinder: MyBinder? = null
    /**
     * Assigned only once a successful response arrives, so cancel during the HTTP request has
     * nothing to cancel.
     */
    var taskDownload: TaskDownload? = null
    var video: Video? = null

    companion object {
        const val TAG = "DownloadVideoService"
    }

    override fun onCreate() {
        super.onCreate()
        myBinder = MyBinder()
    }

    override fun onBind(intent: Intent): IBinder? {
        return myBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    fun setLink(video: Video) {
        this.video = video
        // An empty or missing URL sends a failure update at once, with no network call.
        if (!TextUtils.isEmpty(this.video?.url)) {
            Log.d(TAG, "Download link : " + (this.video?.url))
            downloadFile(this.video?.url)
        } else
            sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
    }


    fun cancel() {
        taskDownload?.also {
            if (!it.isCancelled)
                it.cancel(true)
        }
    }

    private fun sendProgressUpdate(resultDownload: ResultDownload) {
        // Each ResultDownload is flattened into extras under fixed keys on the DownloadDialog
        // action.
        val intent = Intent(DownloadDialog.BROADCAST_UPDATE_PROGRESS)
        intent.putExtra("fail", resultDownload.fail)
        intent.putExtra("complete", resultDownload.complete)
        intent.putExtra("progress", resultDownload.progress)
        intent.putExtra("currentDownload", resultDownload.currentDownloadSize)
        intent.putExtra("path", resultDownload.path)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }


    fun downloadFile(link: String?) {
        Log.d(TAG, "startDownload")
        // A malformed or null link makes URL throw here; this is not caught, so the exception
        // reaches setLink's caller.
        val url = URL(link)
        // Takes the extension of the last path segment: "/v/clip.mov" gives "clip.mov" and then
        // "mov", while "/v/clip" has no dot and falls back to "mp4".
        val typeFile = url.path.substringAfterLast('/').substringAfterLast('.', "mp4")
        var client = OkHttpClient()
        try {
            // If TLSSocketFactory throws one of the exceptions below or has no trustManager, the
            // default OkHttpClient is kept.
            var tlsSocketFactory: TLSSocketFactory = TLSSocketFactory()
            if (tlsSocketFactory.trustManager != null) {
                client = OkHttpClient.Builder().sslSocketFactory(tlsSocketFactory, tlsSocketFactory.trustManager).build()
            }
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }

        // Retrofit requires a base URL, but the absolute link passed through @Url replaces it, so
        // this http base does not set the request's scheme.
        val retrofit = Retrofit.Builder()
                .baseUrl("http://" + url.host + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        val downloadService: ApiService = retrofit.create<ApiService>(ApiService::class.java)
        val call: Call<ResponseBody> = downloadService.downloadFile(link)
        // The request runs asynchronously, and on Android the callbacks arrive on the main thread,
        // where the AsyncTask is started.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    if (response.isSuccessful) {
                        Log.d(TAG, "Download file success ")
                        // The streamed body stays open until TaskDownload reads it in the
                        // background; taskDownload is assigned before execute so writeFile can
                        // poll it.
                        taskDownload = TaskDownload(response, typeFile)
                        taskDownload!!.execute()
                    } else {
                        Log.d(TAG, "Download file not success ")
                        sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Erro : $e")
                    sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "Download file error : $t")
                sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
            }

        })
    }

    override fun stopService(name: Intent?): Boolean {
        taskDownload?.also {
            if (!it.isCancelled)
                it.cancel(true)
        }
        return super.stopService(name)
    }

    private fun writeFile(body: ResponseBody, typeFile: String): Boolean {
        Log.d(TAG, "Start write file")
        var fileOutputStream: OutputStream? = null
        var inputStream: InputStream? = null
        try {
            val currentTimeMillis = System.currentTimeMillis()
            // contentLength is -1 when the size is unknown.
            val fileSize: Long = body.contentLength()
            var pathVideo: String = ""
            // Before Android O the file goes under the configured folder; when none is set,
            // StringUtil.defaultFolder() is stored and used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (TextUtils.isEmpty(SettingUtil.getFolder()))
                    SettingUtil.setFolder(StringUtil.defaultFolder())
                val root = File(SettingUtil.getFolder())
                if (!root.exists()) {
                    root.mkdirs()
                }
                // The name is the start time in milliseconds plus the derived extension.
                var videoFile = File(root.absolutePath + "/" + currentTimeMillis + "." + typeFile)
                if (!videoFile.exists()) {
                    videoFile.createNewFile();
                }
                pathVideo = videoFile.absolutePath
                fileOutputStream = FileOutputStream(videoFile)
            } else {
                var contentValues: ContentValues = ContentValues()
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "$currentTimeMillis.$typeFile")
                // The MIME type reuses the extension, for example video/mp4.
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/$typeFile")
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                val videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                // On this path the reported path is the content URI string, not a file path.
                pathVideo = videoUri.toString()
                fileOutputStream = contentResolver.openOutputStream(videoUri!!)
            }
            val data = ByteArray(4096)
            var count: Int = 0
            var bytesSum = 0.toLong()
            inputStream = body.byteStream()
            var currentDownload = ""
            while (true) {
                // A cancelled task stops without sending the completion update
                if (taskDownload!!.isCancelled)
                    return false
                count = inputStream!!.read(data)
                // read returns -1 at end of stream; only then is the completion update sent,
                // carrying the last size text and the saved path.
                if (count == -1) {
                    sendProgressUpdate(ResultDownload(false, true, 100, currentDownload, pathVideo))
                    return true
                }
                fileOutputStream!!.write(data, 0, count)
                bytesSum += count
                // Multiplying before dividing keeps integer precision: 2,048,000 of 4,096,000
                // bytes gives 204,800,000 / 4,096,000 = 50. An unknown (-1) or zero size gives 0
                // throughout.
                val progress = if (fileSize > 0) (bytesSum * 100 / fileSize).toInt() else 0
                currentDownload = Formatter.formatShortFileSize(this@DownloadVideoService, bytesSum) + " / " + Formatter.formatShortFileSize(this@DownloadVideoService, fileSize)
                // Progress updates carry an empty path; the path is filled only in the completion
                // update.
                sendProgressUpdate(ResultDownload(false, false, progress, currentDownload, ""))
                Log.d(TAG, "Download : $progress")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Write file error : $e")
            sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
            Log.d(TAG, "End write file")
            return false
        } finally {
            // Runs on every exit, including the cancel and completion returns, so both streams are
            // closed each time.
            try {
                inputStream?.close()
                fileOutputStream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Close file error : $e")
            }
        }
    }

    inner class MyBinder : Binder() {
        fun getService(): DownloadVideoService = this@DownloadVideoService
    }

    /**
     * Keeps the HTTP response until doInBackground reads its body. writeFile's Boolean result is
     * discarded, so the outcome reaches clients only through broadcasts.
     */
    inner class TaskDownload(var responseBody: Response<ResponseBody>, var typeFile: String) : AsyncTask<Void, Void, Void>() {

        /**
         * Called instead of onPostExecute after cancel(true), which also interrupts the worker
         * thread; writeFile stops at its next cancelled-flag check.
         */
        override fun onCancelled() {
            super.onCancelled()
            Log.d(TAG, "Task cancel")
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // This task is only created for a successful response, whose body is present.
            this@DownloadVideoService.writeFile(responseBody.body()!!, typeFile)
            return null
        }
    }
}
