/*
 * Shows a plain dialog with a video's thumbnail, author, description and web link, plus a banner
 * ad when the settings allow it. onCreate prepares a titleless, transparent window, initializes
 * Mobile Ads and then calls initViews. initViews looks up the views, wires the close icon, loads
 * or hides the ad, and fills each text line through getHtml.
 */
package com.dravanex.downloaderfortriller.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.SettingUtil

/**
 * The video is fixed at construction, and the views are filled from it once, in initViews.
 */
class InfoDialog(context: Context, val video: Video) : Dialog(context) {

    companion object {
        const val TAG = "InfoDialog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_info)
        // A transparent window background lets only the layout's own background show around the
        // content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Runs on every creation of this dialog, before any ad request is made in initViews.
        MobileAds.initialize(context)

        initViews()
    }

    /**
     * These lateinit views are assigned in initViews, so they are usable only after onCreate has
     * run.
     */
    lateinit var adView: AdView
    lateinit var closeImageView: ImageView
    lateinit var thumbnail: ImageView
    lateinit var titleTextView: TextView
    lateinit var descriptionTextView: TextView
    lateinit var trillerLinkTv: TextView
    fun initViews() {
        adView = findViewById(R.id.adView)
        closeImageView = findViewById(R.id.close)
        thumbnail = findViewById(R.id.thumbnail)
        titleTextView = findViewById(R.id.title)
        descriptionTextView = findViewById(R.id.description)
        trillerLinkTv = findViewById(R.id.Triller_link)

        closeImageView.setOnClickListener { dismiss() }

        // The ad loads only when remove-ads is off and show-ads is on; in every other case the
        // view is GONE and takes no space.
        if (!SettingUtil.isRemoveAds() && SettingUtil.getShowAds()) {
            val adRequest = AdRequest
                .Builder()
                .build()
            adView.loadAd(adRequest)
            // Each callback only writes a debug log; none of them changes the dialog.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed")
                }
            }
        } else {
            adView.visibility = View.GONE
        }

        // Glide loads the thumbnail into the image view, with the request tied to the dialog's
        // context.
        Glide
            .with(context)
            .load(video.thumbnail)
            .into(thumbnail)

        // Each line is a bold label from resources followed by the escaped value, for example the
        // author after the title label.
        titleTextView.text = getHtml(R.string.title, video.author)
        descriptionTextView.text = getHtml(R.string.description, video.description)
        trillerLinkTv.text = getHtml(R.string.link, video.web_url)
    }

    /**
     * Builds "<b>label</b> : data", for example "<b>Title</b> : name". The data is escaped, so
     * it shows as plain text.
     */
    fun getHtml(stringId: Int, data: String): Spanned {
        val text = "<b>" + context.getString(stringId) + "</b>" + " : ${TextUtils.htmlEncode(data)}"
        return Html.fromHtml(text)
    }
}
