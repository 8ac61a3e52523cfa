/*
 * Takes a link from a share intent, the clipboard or the text field and normalizes it with
 * StringUtil.isTrillerLink. It then crawls the link off the main thread with CrawTriller while a
 * progress dialog shows. A successful crawl becomes the shared `video`, which
 * ChooseDownloadDialog, then DownloadDialog, then downloadFinish and ConvertToMp3 each read or
 * change in turn. Results that arrive while the fragment is inactive are parked in saveVideo and
 * replayed by onResume. Native and interstitial ads load only when the ad settings allow them, and
 * the interstitial is shown after a finished download or conversion.
 */
package com.dravanex.downloaderfortriller.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.textfield.TextInputEditText
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.TrillerAplication
import com.dravanex.downloaderfortriller.dialog.ChooseDownloadDialog
import com.dravanex.downloaderfortriller.dialog.DownloadDialog
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.task.ConvertToMp3
import com.dravanex.downloaderfortriller.task.CrawTriller
import com.dravanex.downloaderfortriller.task.CrawlTrillerTask
import com.dravanex.downloaderfortriller.util.ClipUtil
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.util.StringUtil
import com.dravanex.downloaderfortriller.viewmodel.VideoViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * The fragment is itself the listener for its buttons, both dialogs, the crawl and the mp3
 * conversion, so every step of the flow calls back into this one object and its fields.
 */
class DownloadFragment : Fragment(), View.OnClickListener, DownloadDialog.DownloadImpl,
    ConvertToMp3.ConvertEvent, CrawlTrillerTask.CrawImp,
    ChooseDownloadDialog.DownloadImp {
    var mActivity: Activity? = null
    var mContext: Context? = null
    /**
     * The Video moving through the flow: successCrawl or onResume sets it, download(type) sets its
     * type, and downloadFinish sets its path. downloadFinish, errorCrawl and convertError set it
     * back to null.
     */
    var video: Video? = null
    lateinit var videoViewModel: VideoViewModel
    lateinit var urlEditText: TextInputEditText
    lateinit var pasteButton: Button
    lateinit var downloadButton: Button
    /**
     * Holds a crawl result that arrived while active was false; onResume moves it into video and
     * shows the chooser once.
     */
    var saveVideo: Video? = null
    /**
     * The native ad now in ad_frame; populateUnifiedNativeAdView destroys the previous ad before
     * replacing it, so only one is held at a time.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    lateinit var ad_frame: FrameLayout
    lateinit var placeHolderAds: View
    /**
     * Replaced by a new instance on every showProgressDialog call, so this always refers to the
     * most recent dialog.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Scratch value for the link being handled; initViews resets it to "" after a shared link is
     * processed.
     */
    var trillerLink = ""
    /**
     * True between onStart and onStop or onSaveInstanceState. DialogFragment.show commits a
     * fragment transaction, which can throw once state is saved, so successCrawl checks this
     * before showing a dialog.
     */
    var active = false
    var chooseDownloadDialog: ChooseDownloadDialog? = null
    var downloadDialog: DownloadDialog? = null
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds each crawl subscription so onDestroy can dispose of them together; an RxJava
     * CompositeDisposable that is already disposed also disposes anything added to it later.
     */
    var mDisposable = CompositeDisposable()

    override fun onStart() {
        super.onStart()
        active = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity =
                activity

        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        videoViewModel = ViewModelProviders.of(activity!!).get(VideoViewModel::class.java)
        progressDialog =
                ProgressDialog(context)
        progressDialog!!.setCancelable(false)
        val v = inflater.inflate(R.layout.fragment_download, container, false)
        initViews(v)
        return v

    }

    /**
     * Replays a result parked by successCrawl while the fragment was stopped. saveVideo is cleared
     * after the chooser is shown so the same result is not offered again on the next resume.
     */
    override fun onResume() {
        super.onResume()
        if (saveVideo != null) {
            Log.d(TAG, "Activity resume to download")
            video = saveVideo
            showChooseDownloadDialog()
            saveVideo = null
        }
    }

    /**
     * Clearing active here rather than only in onStop makes a crawl that finishes between state
     * save and stop park its result instead of showing a dialog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        active = false
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        active = false
    }

    override fun onDestroy() {
        // The native ad and a running crawl are released here, and a showing progress dialog is
        // cancelled so no window outlives the fragment.
        currentNativeAd?.destroy()
        mDisposable.dispose()
        super.onDestroy()
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.cancel()
        }
    }

    /**
     * The tags let download and dismissDialogDownload find the same DownloadDialog through the
     * FragmentManager instead of keeping their own reference.
     */
    companion object {
        const val TAG = "DownloadFragment"
        const val TAG_CHOOSE_DOWNLOAD = "choose_download_dialog"
        const val TAG_DOWNLOAD_DIALOG = "download_dialog"

        fun newInstance() =
            DownloadFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Binds the views and then handles a link shared into the activity. If EXTRA_TEXT is present,
     * the method always returns before url_default is applied, even when the extra is empty.
     */
    fun initViews(v: View) {
        ad_frame = v.findViewById(R.id.ad_frame)
        placeHolderAds = v.findViewById(R.id.placeHolderAds)
        urlEditText = v.findViewById(R.id.url)
        pasteButton = v.findViewById(R.id.paste)
        downloadButton = v.findViewById(R.id.download)

        pasteButton.setOnClickListener(this)
        downloadButton.setOnClickListener(this)
        if (activity!!.intent != null) {
            if (activity!!.intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                trillerLink = activity!!.intent.getStringExtra(Intent.EXTRA_TEXT)!!
                if (trillerLink.isNotEmpty()) {
                    // An empty result from StringUtil.isTrillerLink means the text was not
                    // accepted as a link; any other value is what gets crawled.
                    trillerLink =
                            StringUtil.isTrillerLink(
                                trillerLink
                            )
                    // Consume the shared link so it is not processed again
                    activity!!.intent.putExtra(Intent.EXTRA_TEXT, "")
                    // Example: the first call crawls the shared link and overwrites the extra with
                    // "". A later call with a recreated view finds "" (not null), skips the crawl
                    // and returns, so url_default is not filled in either.
                    if (trillerLink.isNotEmpty()) {
                        crawUrl(trillerLink)
                    } else {
                        Toast.makeText(
                            context!!,
                            R.string.error_link,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    trillerLink = ""
                }
                return
            }
        }
        // Reached only when the intent has no EXTRA_TEXT extra at all.
        if (TrillerAplication.getInstance().url_default.isNotEmpty()) {
            urlEditText.setText(
                TrillerAplication.getInstance().url_default
            )
        }
    }

    /**
     * Both ad kinds load only when ads are not removed and the show-ads setting is on. Otherwise
     * mInterstitialAd stays null and the later show calls only log.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!SettingUtil.isRemoveAds() && SettingUtil.getShowAds()) {
            mInterstitialAd = InterstitialAd(context!!)
            mInterstitialAd!!.adUnitId = getString(R.string.interstitial_id)
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    // Requesting a new interstitial on close keeps one ready for the next finished
                    // download or conversion.
                    mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                }

                override fun onAdFailedToLoad(i: Int) {
                    super.onAdFailedToLoad(i)
                }
            }
            refreshAd()
        }
    }

    /**
     * Paste only copies the clipboard text into the field without validating it. Download reads
     * the field, normalizes it and crawls only a non-empty result.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.paste) {
            trillerLink = ClipUtil.getClip(
                context!!
            )
            if (trillerLink.isNotEmpty()) {
                urlEditText.setText(trillerLink)
                Toast.makeText(context, R.string.paste_link, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    context!!,
                    R.string.not_found_link,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (v.id == R.id.download) {
            if (urlEditText.text.toString().isEmpty()) {
                Toast.makeText(
                    context!!,
                    R.string.please_enter_link,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                trillerLink = urlEditText.text.toString()
                trillerLink =
                        StringUtil.isTrillerLink(
                            trillerLink
                        )
                if (trillerLink.isNotEmpty()) {
                    crawUrl(trillerLink)
                } else {
                    Toast.makeText(
                        context!!,
                        R.string.error_link,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * startCrawl shows the progress dialog first. The crawl runs on the io scheduler, and
     * observeOn moves both callbacks to the main thread, where successCrawl and errorCrawl touch
     * dialogs and toasts.
     */
    fun crawUrl(url: String) {
        startCrawl()

        mDisposable.add(
            CrawTriller.crawl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(
                    { response ->

                        successCrawl(response)
                    },
                    { error ->
                        // Every failure is reported as ERROR_UNKNOW, and errorCrawl does not read
                        // the code.
                        errorCrawl(CrawlTrillerTask.ERROR_UNKNOW)
                    }
                )
        )
    }

    /**
     * Any existing dialog is dismissed and dropped before a new one is made, so two progress
     * dialogs never stack. The message argument is a string resource id.
     */
    fun showProgressDialog(message: Int) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            progressDialog = null
        }
        progressDialog =
                ProgressDialog(context)
        progressDialog!!.setCancelable(false)
        if (progressDialog != null) {
            progressDialog!!.setMessage(resources.getString(message))
        }
        if (progressDialog != null) {
            progressDialog!!.show()
        }
    }

    /**
     * Only dismisses; the instance stays in progressDialog until the next showProgressDialog
     * replaces it.
     */
    fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Requests one native ad, with video assets muted at start. On load it inflates ad_unified,
     * fills it and replaces whatever ad_frame held. The placeholder is hidden on load or failure,
     * so it does not stay visible either way.
     */
    private fun refreshAd() {
        val builder = AdLoader.Builder(context!!, getString(R.string.native_id))
        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                Log.d(TAG, "forUnifiedNativeAd")
                // The load callback can arrive after the fragment has lost its context; in that
                // case the ad is not shown.
                if (context != null) {
                    placeHolderAds.visibility = View.GONE
                    val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    @SuppressLint("InflateParams") val adView = inflater.inflate(
                        R.layout.ad_unified,
                        null
                    ) as UnifiedNativeAdView
                    populateUnifiedNativeAdView(
                        unifiedNativeAd,
                        adView
                    )
                    ad_frame.removeAllViews()
                    ad_frame.addView(adView)
                }
            }
        })

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(
                    TAG,
                    "onAdFailedToLoad(), errorCode = $errorCode"
                )
                placeHolderAds.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                placeHolderAds.visibility = View.GONE
            }
        })
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Asset views are registered on adView before setNativeAd is called. Headline and media are
     * always set. A missing icon is GONE and takes no space, while the other missing optional
     * assets are INVISIBLE and keep their layout space.
     */
    fun populateUnifiedNativeAdView(
        nativeAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        currentNativeAd?.destroy()
        currentNativeAd = nativeAd
        val mediaView = adView.findViewById(R.id.ad_media) as MediaView
        adView.mediaView = mediaView
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        adView.setNativeAd(nativeAd)

        // Video callbacks are attached only for ads with video content and just log when playback
        // ends.
        val vc = nativeAd.videoController

        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    Log.d(TAG, "onVideoEnd()")
                }
            }
        }
    }

    /**
     * dismissAllowingStateLoss lets this work even after state is saved. refreshProgress runs on
     * the dialog before it goes away.
     */
    fun dismissDialogDownload() {
        val dialog =
                fragmentManager!!.findFragmentByTag(TAG_DOWNLOAD_DIALOG) as DownloadDialog?
        if (dialog != null) {
            dialog.refreshProgress()
            dialog.dismissAllowingStateLoss()
        }
    }

    /**
     * Posting the toast through runOnUiThread lets this callback be invoked from a background
     * thread.
     */
    override fun downloadError() {
        dismissDialogDownload()
        activity!!.runOnUiThread {
            Toast.makeText(
                context!!,
                R.string.download_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * A null video means nothing is pending, so the download is reported as failed. Video.VIDEO files
     * are handed to the media scanner; every other type goes to ConvertToMp3, which answers
     * through convertSuccess or convertError.
     */
    override fun downloadFinish(path: String) {
        if (video == null) {
            Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show()
            return
        }
        // The path is set before insert so the stored record carries the downloaded file location.
        video!!.path = path
        dismissDialogDownload()
        if (videoViewModel == null) videoViewModel = ViewModelProviders.of(activity!!).get(VideoViewModel::class.java)
        videoViewModel.insert(video!!)

        if (video!!.type == Video.VIDEO) {
            galleryAddPic(video!!.path)
        } else ConvertToMp3(
            videoViewModel,
            this
        ).execute(video!!)
        activity!!.runOnUiThread {
            Toast.makeText(
                context!!,
                R.string.download_successful,
                Toast.LENGTH_SHORT
            ).show()
        }

        // An interstitial is shown after every finished download when one is loaded; otherwise the
        // method only logs.
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
            } else {
                Log.d(TAG, "InterstitialAd is not load")
            }
        } else {
            Log.d(TAG, "InterstitialAd is not load")
        }
        // video is cleared after ConvertToMp3 has already been handed the object, so a conversion
        // still running keeps its own reference.
        video = null
    }

    /**
     * Deletes the downloaded file only while video is still set and has a non-empty path, then
     * clears video.
     */
    override fun convertError() {
        dismissProgressDialog()
        if (video != null && video?.path != "") {
            val path = video!!.path
            val file = File(path)
            file.delete()
        }
        video = null
        Toast.makeText(context, R.string.convert_mp3_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the interstitial if one is loaded; the early return skips the not-loaded log line.
     */
    override fun convertSuccess(fileMp3: String) {
        dismissProgressDialog()
        Toast.makeText(context, R.string.convert_mp3_success, Toast.LENGTH_SHORT).show()
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
                return
            }
        }
        Log.d(TAG, "InterstitialAd is not load")
    }

    /**
     * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri so the media scanner indexes the saved
     * video. The broadcast is skipped without a context, and any exception is only logged.
     */
    private fun galleryAddPic(path: String) {
        try {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(path)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            if (context != null) {
                context!!.sendBroadcast(mediaScanIntent)
            }
        } catch (e: Exception) {
            Log.d(TAG, "galleryAddPic() error : $e")
        }

    }

    override fun startCrawl() {
        showProgressDialog(R.string.processing_link)
    }

    /**
     * Clearing video keeps a failed crawl from leaving an earlier result for the dialogs to reuse.
     */
    override fun errorCrawl(error: Int) {
        video = null
        dismissProgressDialog()
        Toast.makeText(context!!, R.string.processing_link_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the main thread because of observeOn in crawUrl, so it can dismiss the progress
     * dialog and show the chooser directly.
     */
    override fun successCrawl(mVideo: Video) {
        video = mVideo

        dismissProgressDialog()
        // A new crawl result always starts as Video.VIDEO; download(type) overrides it with the choice
        // made in ChooseDownloadDialog.
        video!!.type = Video.VIDEO

        if (!active) {
            // Shown later from onResume once the fragment is active again
            saveVideo = video
        } else {
            showChooseDownloadDialog()
            saveVideo = null
        }
    }

    /**
     * The choice made in ChooseDownloadDialog reaches download(type).
     */
    private fun showChooseDownloadDialog() {
        chooseDownloadDialog = ChooseDownloadDialog.newInstance(video!!)
        chooseDownloadDialog!!.setDownloadImp(this)
        chooseDownloadDialog!!.show(fragmentManager!!, TAG_CHOOSE_DOWNLOAD)
    }

    /**
     * Reuses a DownloadDialog already registered under TAG_DOWNLOAD_DIALOG by giving it the new
     * video; otherwise it creates one. Either way the listener is set again, so a dialog restored
     * by the FragmentManager still reports to this fragment.
     */
    override fun download(type: Int) {
        video!!.type = type
        downloadDialog =
                fragmentManager!!.findFragmentByTag(TAG_DOWNLOAD_DIALOG) as DownloadDialog?
        if (downloadDialog == null) {
            downloadDialog =
                    DownloadDialog.newInstance(video!!)
        } else {
            downloadDialog!!.setVideoData(video!!)
        }
        downloadDialog!!.setDownloadImpl(this)
        downloadDialog!!.show(fragmentManager!!, TAG_DOWNLOAD_DIALOG)
    }
}
