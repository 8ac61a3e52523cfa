/*
 * Checks under Robolectric that every ad surface follows the show_ads setting and ad removal. The
 * surfaces are the download fragment's interstitial, the info dialog's banner, the image editor
 * banner and the player's interstitial. Each test starts with the guide marked seen and an empty
 * database, and closeAll ends its activities afterwards. The removal tests drive SettingUtil
 * directly and check its timed and complete states. The last test clicks each button of
 * RemoveAdsDialog.
 */
package com.dravanex.downloaderfortriller

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.dravanex.downloaderfortriller.activity.HomeActivity
import com.dravanex.downloaderfortriller.activity.ImageEditorActivity
import com.dravanex.downloaderfortriller.activity.PlayVideoActivity
import com.dravanex.downloaderfortriller.dialog.InfoDialog
import com.dravanex.downloaderfortriller.dialog.RemoveAdsDialog
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.fragment.DownloadFragment
import com.dravanex.downloaderfortriller.util.Constants
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ads load only when shown and not removed; the remove-ads dialog. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Fixture handed to InfoDialog, to ImageEditorActivity as the history extra, and to the view
     * model's insert.
     */
    private val video = Video("alice", "", "", "", "", "", 0, "/a.mp4", Video.VIDEO)

    @Before
    fun setUp() {
        // Marks the guide and the first home visit as done, so that home() can follow the launch
        // through to HomeActivity.
        SettingUtil.setFirstRun()
        SettingUtil.setFirstHome()
        AppDriver.freshDatabase()
        AppDriver.idle() // remote config sets show_ads
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    private fun home() = AppDriver.launch() as HomeActivity

    private fun interstitial(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().single().mInterstitialAd

    /**
     * Shows a fresh InfoDialog and returns its banner's visibility, which the tests compare with
     * VISIBLE or GONE.
     */
    private fun infoBanner(home: HomeActivity) = InfoDialog(home, video).run {
        show()
        findViewById<View>(R.id.adView).visibility
    }

    /**
     * Opens both screens outside the launch chain with the extras they read, history and path;
     * closeAll destroys them after the test.
     */
    private fun screens(): Pair<ImageEditorActivity, PlayVideoActivity> {
        val app = AppDriver.app
        return Pair(
            AppDriver.open(ImageEditorActivity::class.java, Intent(app, ImageEditorActivity::class.java).putExtra("history", video)).get(),
            AppDriver.open(PlayVideoActivity::class.java, Intent(app, PlayVideoActivity::class.java).putExtra("path", "/a.mp4")).get()
        )
    }

    @Test
    fun adsLoadWhenShownAndNotRemoved() {
        assertTrue(SettingUtil.getShowAds())
        val home = home()
        assertNotNull(interstitial(home))
        assertEquals(View.VISIBLE, infoBanner(home))
        val (image, player) = screens()
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.adView).visibility)
        assertNotNull(player.mInterstitialAd)
    }

    @Test
    fun removedAdsHideEveryAdView() {
        // Called before launch, so every screen sees the removal while it is being created.
        SettingUtil.removeAds()
        val home = home()
        assertNull(interstitial(home))
        assertEquals(View.GONE, infoBanner(home))
        val (image, player) = screens()
        assertEquals(View.GONE, image.findViewById<View>(R.id.adView).visibility)
        assertNull(player.mInterstitialAd)
        // The insert finishes off the main thread, so the check on layoutAds polls until the home
        // screen has reacted to the new record.
        ViewModelProviders.of(home).get(VideoViewModel::class.java).insert(video)
        AppDriver.waitFor("the banner to hide") { home.findViewById<View>(R.id.layoutAds).visibility == View.GONE }
    }

    @Test
    fun adsOffInRemoteConfigLoadNone() {
        SettingUtil.setShowAds(false)
        // With show_ads off, no interstitial is loaded even though ads were never removed.
        assertNull(interstitial(home()))
    }

    @Test
    fun removalForTenMinutesEndsThen() {
        // An end time TIME_REMOVE_ADS ahead of now counts as a timed removal but not a complete
        // one. An end time one millisecond in the past counts as no removal.
        SettingUtil.setRemoveAdsTime(System.currentTimeMillis() + Constants.TIME_REMOVE_ADS)
        assertTrue(SettingUtil.isRemoveAds())
        assertFalse(SettingUtil.isRemoveAdsCompletely())
        SettingUtil.setRemoveAdsTime(System.currentTimeMillis() - 1)
        assertFalse(SettingUtil.isRemoveAds())
    }

    @Test
    fun removeAdsDialogButtonsCallTheirEvents() {
        val calls = ArrayList<String>()
        val event = object : RemoveAdsDialog.RemoveEvent {
            override fun removeCompletely() { calls.add("completely") }
            override fun removeTemporary() { calls.add("temporary") }
        }
        val home = home()
        // Each button gets a dialog of its own, and every click must close it. close records no
        // event, so only two calls are expected, in button order.
        for (button in listOf(R.id.remove_completely, R.id.remove_10, R.id.close)) {
            val dialog = RemoveAdsDialog(home, event).apply { show() }
            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("completely", "temporary"), calls)
        // With show_ads off, the dialog hides removeTenButton and leaves only complete removal.
        SettingUtil.setShowAds(false)
        val dialog = RemoveAdsDialog(home, event).apply { show() }
        assertEquals(View.GONE, dialog.removeTenButton.visibility)
    }
}
