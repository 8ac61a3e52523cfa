/*
 * Checks rules that need no screen: the page crawler against pages served by LocalServer, the link
 * filter, the setting flags, ResultDownload's parcel form, orientation locking and the remote
 * config fetch interval. crawl() serves the given HTML at /page, runs CrawlTrillerTask on the
 * page's link and records the callbacks in order. It waits for two events, the start and then
 * either a Video or an error id. The server closes when crawl returns, so each test gets its own.
 */
package com.dravanex.downloaderfortriller

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Parcel
import com.dravanex.downloaderfortriller.entity.ResultDownload
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.task.CrawlTrillerTask
import com.dravanex.downloaderfortriller.util.OrientationUtils
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.util.StringUtil
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The page crawler, and the calls that nothing in the app makes yet. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private fun crawl(page: String): List<Any> {
        val events = ArrayList<Any>()
        // The hosts file in the test resources points the link's host at LocalServer, so execute
        // fetches this page.
        LocalServer(mapOf("/page" to LocalServer.body(page.toByteArray()))).use {
            CrawlTrillerTask(AppDriver.app, object : CrawlTrillerTask.CrawImp {
                override fun startCrawl() { events.add("start") }
                override fun successCrawl(video: Video) { events.add(video) }
                override fun errorCrawl(errorId: Int) { events.add(errorId) }
            }).execute("https://v.triller.co/page")
            // Two events mean the start plus one outcome, and nothing after that is waited for.
            AppDriver.waitFor("the crawl") { events.size == 2 }
        }
        return events
    }

    @Test
    fun crawlerReadsThePageAndMakesProtocolRelativeLinksHttp() {
        val events = crawl(
            """<div class="video-info-user">alice</div><div class="video-desc-content">a dance</div>
               <div class="video-info-avatar"><img src="//social.triller.co/a.jpg"></div>
               <video class="videoElem" data-poster="//social.triller.co/t.jpg" data-no-hls="https://social.triller.co/v.mp4"></video>"""
        )
        assertEquals("start", events[0])
        val video = events[1] as Video
        // The protocol-relative avatar and poster links gain http, while the video URL stays as
        // given. The link is the crawled page's address and the path is empty. download_time is
        // copied from the result because it is set at crawl time.
        assertEquals(
            Video("alice", "a dance", "https://v.triller.co/page", "http://social.triller.co/a.jpg", "http://social.triller.co/t.jpg",
                "https://social.triller.co/v.mp4", video.download_time, "", Video.VIDEO),
            video
        )
    }

    @Test
    fun crawlerKeepsAVideoWithoutAvatarOrPoster() {
        val video = crawl(
            """<div class="video-info-user">alice</div><div class="video-desc-content">a dance</div>
               <div class="video-info-avatar"></div><video class="videoElem" data-no-hls="https://social.triller.co/v.mp4"></video>"""
        )[1] as Video
        // A missing avatar image and poster give empty strings, not an error.
        assertEquals(listOf("", "", "https://social.triller.co/v.mp4"), listOf(video.avatar, video.thumbnail, video.url))
    }

    @Test
    fun crawlerReportsAPageWithoutTheElements() {
        // A page without the expected elements yields only the start and ERROR_PROCESS_JSOUP.
        assertEquals(listOf("start", CrawlTrillerTask.ERROR_PROCESS_JSOUP), crawl("<p>nothing</p>"))
    }

    @Test
    fun linkRuleKeepsOnlyShortVideoLinksFromHttps() {
        // The filter takes the short-video link out of the surrounding text and turns http or a
        // bare host into https. A link to another host gives an empty string, even when it
        // contains the name.
        assertEquals("https://v.triller.co/abc", StringUtil.isTrillerLink("look: http://v.triller.co/abc"))
        assertEquals("https://v.triller.co/abc", StringUtil.isTrillerLink("v.triller.co/abc"))
        assertEquals("", StringUtil.isTrillerLink("https://example.org/v.triller"))
    }

    @Test
    fun settingFlagsStartTrueAndStaySet() {
        // Both flags read true until set and false afterwards, which relies on each Robolectric
        // test starting with fresh preferences.
        assertTrue(SettingUtil.firstDownload())
        SettingUtil.setFirstDownload()
        assertFalse(SettingUtil.firstDownload())
        assertTrue(SettingUtil.firstHome())
        SettingUtil.setFirstHome()
        assertFalse(SettingUtil.firstHome())
    }

    @Test
    fun resultDownloadSurvivesAParcel() {
        val parcel = Parcel.obtain()
        ResultDownload(true, false, 42, "1 MB / 2 MB", "/a.mp4").writeToParcel(parcel, 0)
        // The position must be rewound to 0 before reading, since writing leaves it at the end.
        parcel.setDataPosition(0)
        val back = ResultDownload.createFromParcel(parcel)
        assertEquals(listOf(true, false, 42, "1 MB / 2 MB", "/a.mp4"), listOf(back.fail, back.complete, back.progress, back.currentDownloadSize, back.path))
    }

    @Test
    fun orientationLocksAndUnlocks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OrientationUtils.lockOrientationLandscape(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        OrientationUtils.lockOrientationPortrait(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        OrientationUtils.unlockOrientation(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun fetchIntervalSettingIsSixtySeconds() {
        // The settings block MinFetchInterval60Settings, passed to remoteConfigSettings, must
        // yield a minimum fetch interval of 60 seconds.
        assertEquals(60L, remoteConfigSettings(MinFetchInterval60Settings).minimumFetchIntervalInSeconds)
    }
}
