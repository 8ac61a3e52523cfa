/*
 * Shows a non-cancelable dialog that follows the download of one video. The Video arrives through
 * the fragment arguments set by newInstance. onCreate reads it back, binds DownloadVideoService
 * and, once the connection is up, hands the video to the service with setLink. Local broadcasts
 * with the update_progress action drive the arc progress and status text, or end in downloadFinish
 * or downloadError on the DownloadImpl given through setDownloadImpl. The cancel button asks the
 * bound service to cancel and closes the dialog, and onDestroy undoes the binding and the receiver
 * registration made in onCreate.
 */
package com.dravanex.downloaderfortriller.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.button.MaterialButton
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.service.DownloadVideoService

class DownloadDialog : DialogFragment() {

    companion object {
        const val TAG = "DownloadDialog"
        const val BROADCAST_UPDATE_PROGRESS = "update_progress"

        /**
         * Stores the video in the arguments bundle under the key "video", so onCreate can read it
         * back, also when the fragment is recreated; putSerializable requires Video to be
         * Serializable.
         */
        fun newInstance(video: Video): DownloadDialog {
            val fragment = DownloadDialog()
            val bundle = Bundle()
            bundle.putSerializable("video", video)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * onCreate overwrites this from the arguments whenever arguments exist, so a value from
     * setVideoData lasts only on an instance without arguments.
     */
    var video: Video? = null
    var path: String = ""
    lateinit var cancelButton: MaterialButton
    /**
     * Null until onCreateView runs; the safe calls on it drop progress updates made before then.
     */
    var progressBar: ArcProgress? = null
    lateinit var currentDownloadTextView: TextView
    var titleTextView: TextView? = null
    /**
     * True from onServiceConnected until onServiceDisconnected; the cancel button checks it before
     * calling the service.
     */
    var isBound = false
    var mService: DownloadVideoService? = null
    var serviceConnection: ServiceConnection? = null
    lateinit var broadcastReceiver: BroadcastReceiver

    fun setVideoData(mVideo: Video) {
        video = mVideo
    }

    /**
     * The receiver dereferences this with !! on a complete or fail broadcast, so it must be set
     * before either can arrive.
     */
    var mDownloadImpl: DownloadImpl? = null

    interface DownloadImpl {
        fun downloadError()
        fun downloadFinish(path: String)
    }

    fun setDownloadImpl(downloadImpl: DownloadImpl) {
        mDownloadImpl = downloadImpl
    }

    /**
     * Resets the arc to 0 when the view exists and does nothing while progressBar is still null.
     */
    fun refreshProgress() {
        progressBar?.let {
            it.progress = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        arguments?.let { bundle ->
            video = bundle.getSerializable("video") as Video?
        }

        // Without a video the dialog shows an error and dismisses itself, but the binding and
        // receiver below are still set up.
        if (video == null) {
            Toast.makeText(context!!, R.string.error_pin_object, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
        } else {
            refreshProgress()
            if (video != null) {
                // path is set only for Video.VIDEO. For any other type it stays the empty
                // string.
                if (video!!.type == Video.VIDEO) path = video!!.url
            } else {
                Toast.makeText(context, R.string.not_found_video, Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            }
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                isBound = false
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT)
                    .show()
                dismissAllowingStateLoss()
            }

            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?
            ) {
                // Local binding: the IBinder is cast straight to the service's MyBinder to reach
                // the service object.
                val binder: DownloadVideoService.MyBinder =
                    service as DownloadVideoService.MyBinder
                mService = binder.getService()
                isBound = true

                if (isBound && mService != null)
                    // The video is handed over here rather than in onCreate so the call waits
                    // until the binding is live.
                    mService!!.setLink(video!!)
            }
        }

        val svcIntent =
            Intent(context, DownloadVideoService::class.java)

        // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
        // starts it.
        context?.bindService(
            svcIntent,
            serviceConnection!!,
            Context.BIND_AUTO_CREATE
        )

        // Checks complete first, then fail, and treats anything else as a progress update; for
        // example an intent with complete=true and fail=true only triggers downloadFinish, and one
        // with neither sets the arc to the "progress" extra, or 0 if it is absent.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BROADCAST_UPDATE_PROGRESS -> {
                        if (intent.getBooleanExtra("complete", false)) {
                            mDownloadImpl!!.downloadFinish(
                                intent.getStringExtra("path")
                            )
                        } else if (intent.getBooleanExtra("fail", false)) {
                            mDownloadImpl!!.downloadError()
                        } else {
                            progressBar?.progress = intent.getIntExtra("progress", 0)
                            currentDownloadTextView.text = intent.getStringExtra("currentDownload")
                        }
                    }
                }
            }
        }
        // Registered in onCreate and unregistered in onDestroy, so the two calls stay paired over
        // the fragment's life.
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(broadcastReceiver, IntentFilter(BROADCAST_UPDATE_PROGRESS))
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so the full-width layout is applied here.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Back press and outside taps no longer close the dialog, leaving the cancel button and
        // the dismiss calls in code.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreate()")
        val view = inflater.inflate(R.layout.dialog_download, container, false)
        initViews(view)
        return view
    }

    fun initViews(view: View) {
        currentDownloadTextView = view.findViewById(R.id.currentDownload)
        progressBar = view.findViewById(R.id.progress)
        titleTextView = view.findViewById(R.id.title)
        cancelButton = view.findViewById(R.id.cancel)
        progressBar?.progress = 0
        // Cancels only when the service is bound; the dialog is dismissed either way.
        cancelButton.setOnClickListener {
            if (isBound && mService != null)
                mService!!.cancel()
            dismissAllowingStateLoss()
        }
        titleTextView?.text = video!!.author
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate bound the service, so it is unbound whether or not it ever connected.
        if (serviceConnection != null)
            context?.unbindService(serviceConnection!!)
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(context!!)
            .unregisterReceiver(broadcastReceiver)
    }
}
