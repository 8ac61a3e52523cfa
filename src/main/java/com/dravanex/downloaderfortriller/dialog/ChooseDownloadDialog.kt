/*
 * Shows a dialog that lets the user choose between downloading a video and downloading its sound,
 * then reports the choice through a DownloadImp callback and closes. Callers build it with
 * newInstance, which stores the Video in the arguments bundle so onCreate can restore it.
 * setDownloadImp must run before a download button is tapped, or the lateinit callback throws.
 * initViews wires the buttons after inflation and dismisses at once when the video or its url is
 * missing.
 */
package com.dravanex.downloaderfortriller.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.entity.Video

class ChooseDownloadDialog : DialogFragment() {
    lateinit var downloadVideo: Button
    lateinit var downloadSound: Button
    lateinit var closeButton: ImageView
    var video: Video? = null
    lateinit var mDownloadImp: DownloadImp

    fun setDownloadImp(downloadImp: DownloadImp) {
        this.mDownloadImp = downloadImp
    }

    /**
     * onCreate overwrites this value whenever arguments exist, so a dialog built by newInstance
     * keeps the bundled video.
     */
    fun setVideoData(mVideo: Video) {
        this.video = mVideo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
           video = arguments!!.getSerializable("video") as Video?
        }
        Log.d(TAG, "onCreate()")
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart()")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        Log.d(TAG, "show()")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView()")
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_choose_download, container, false)
        initViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
    }

    public fun initViews(view: View) {
        closeButton = view.findViewById(R.id.close)
        downloadVideo = view.findViewById(R.id.downloadVideo)
        downloadSound = view.findViewById(R.id.downloadSound)
        // dismissAllowingStateLoss does not throw if state was already saved. The listeners below
        // are still attached to the closing views.
        if (video == null || video?.url == null) {
            Toast.makeText(context, R.string.error_video_null, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
        }
        closeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        downloadVideo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Only the type constant is passed, not the video, so the callback must already
                // know which video to fetch.
                mDownloadImp.download(Video.VIDEO)
                dismissAllowingStateLoss()
            }
        })
        downloadSound.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                mDownloadImp.download(Video.SOUND)
                dismissAllowingStateLoss()
            }
        })
    }

    companion object {
        const val TAG: String = "ChooseDownloadDialog"
        fun newInstance(video: Video): ChooseDownloadDialog {
            var mChooseDownloadDialog = ChooseDownloadDialog()
            var bundle = Bundle()
            // Stored under the same key that onCreate reads; Video must be Serializable for
            // putSerializable.
            bundle.putSerializable("video", video)
            mChooseDownloadDialog.arguments = bundle
            return mChooseDownloadDialog
        }
    }

    interface DownloadImp {
        fun download(type: Int)
    }
}
