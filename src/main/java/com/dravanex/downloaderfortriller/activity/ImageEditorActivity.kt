/*
 * Screen that shows a saved image from a Video passed in the "history" intent extra, with the
 * toolbar titled by the video's author and an optional banner ad. onCreate binds the views and
 * enables the up button. If the extra is present, it loads the file at video.path with Glide; if
 * not, it shows an error toast and finishes. The banner loads only when SettingUtil reports that
 * ads are not removed and are enabled; otherwise it is hidden. onDestroy releases the AdView, and
 * the toolbar's up arrow closes the screen.
 */
package com.dravanex.downloaderfortriller.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dravanex.downloaderfortriller.R
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.SettingUtil
import java.io.File

class ImageEditorActivity : AppCompatActivity() {
    companion object{
        const val TAG = "ImageEditorActivity"
    }
    lateinit var photo: ImageView
    lateinit var adView: AdView

    lateinit var toolbar: Toolbar
    lateinit var video: Video
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)
        photo = findViewById(R.id.photo)
        toolbar = findViewById(R.id.toolbar)
        adView = findViewById(R.id.adView)
        //setting up toolbar
        setSupportActionBar(toolbar)
        // The non-null assertion depends on setSupportActionBar having just installed the toolbar
        // as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //get image from intent
        if (intent.getSerializableExtra("history") != null) {
            // The cast throws if the extra holds something other than a Video.
            video = intent.getSerializableExtra("history") as Video
            supportActionBar!!.title = video.author

            val file = File(video.path)
            Glide.with(this).load(file).into(photo)
        } else {
            Toast.makeText(this, R.string.error_open_image, Toast.LENGTH_SHORT).show()
            // finish() does not return from onCreate, so the ad block below still runs. In that
            // case video stays uninitialised, but the ad block does not read it.
            finish()
        }

        //show ads
        if (!SettingUtil.isRemoveAds() && SettingUtil.getShowAds()){
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // Each callback only logs; no screen state changes on ad events.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d("HistoryFragment", "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d("HistoryFragment", "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    Log.d("HistoryFragment", "onAdOpened")
                }

                override fun onAdClicked() {
                    Log.d("HistoryFragment", "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.d("HistoryFragment", "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d("HistoryFragment", "onAdClosed")
                }
            }
        }else adView.visibility  = View.GONE
    }

    override fun onDestroy() {
        // adView is always bound in onCreate, so this call is reached even when no ad was
        // requested.
        adView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the up arrow enabled in onCreate; all other items fall through to the default
        // handling.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
