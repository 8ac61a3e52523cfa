/*
 * End-to-end download tests: the app is launched under Robolectric, and a LocalServer answers its
 * requests by path. The routes stand for a short link that redirects to a watch page, the video
 * API and the media file. setUp binds a DownloadVideoService created here, so tests can inspect
 * its taskDownload, and each test starts on an empty database. Tests type or paste a link, press
 * download, pick video or sound, then poll with waitFor for toasts and rows, since crawling and
 * downloading run on real threads. Several tests swap a route to inject failures or stall a
 * response.
 */
package com.dravanex.downloaderfortriller

import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.dravanex.downloaderfortriller.activity.HomeActivity
import com.dravanex.downloaderfortriller.database.TrillerDatabase
import com.dravanex.downloaderfortriller.dialog.ChooseDownloadDialog
import com.dravanex.downloaderfortriller.dialog.DownloadDialog
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.fragment.DownloadFragment
import com.dravanex.downloaderfortriller.service.DownloadVideoService
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.sun.net.httpserver.HttpExchange
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaExtractor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Paste, download a video, download its sound, shared link. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app get() = AppDriver.app
    /**
     * 30,000 bytes cycling through 0..250. Because 251 does not divide buffer sizes such as 8192,
     * chunks copied twice or out of order would not compare equal.
     */
    private val videoBytes = ByteArray(30000) { (it % 251).toByte() }
    /**
     * The video_url the API answer carries; the sound test registers its extractor track under
     * this same URL.
     */
    private val videoUrl = "https://social.triller.co/media/42.mp4"
    /**
     * Tests change entries after the server is built, as with the API route, and expect the new
     * handler to answer.
     */
    private val routes = HashMap<String, (HttpExchange) -> Unit>()
    private lateinit var server: LocalServer
    private lateinit var service: DownloadVideoService

    /**
     * Wraps the given video objects in the API's answer; an empty argument gives an answer with no
     * videos.
     */
    private fun apiAnswer(videos: String) = LocalServer.body("""{"status":true,"videos":[$videos]}""".toByteArray())

    @Before
    fun setUp() {
        SettingUtil.setFirstRun()
        AppDriver.freshDatabase()
        // The chain runs as follows: /abc redirects to the watch page of id 42, that id is looked
        // up at the v1.5 API, and the answer's video_url points at /media/42.mp4.
        routes["/abc"] = LocalServer.redirect("https://v.triller.co/watch/video/42")
        routes["/watch/video/42"] = LocalServer.body("page".toByteArray())
        routes["/v1.5/api/videos/42"] = apiAnswer(
            """{"username":"alice","description":"a dance","thumbnail_url":"https://social.triller.co/t.jpg","avatar_url":"","video_url":"$videoUrl"}"""
        )
        routes["/media/42.mp4"] = LocalServer.body(videoBytes)
        server = LocalServer(routes)
        // Android binds the declared service; Robolectric hands over the binder it is given, and
        // like Android calls no onServiceDisconnected on unbind once told so.
        service = Robolectric.buildService(DownloadVideoService::class.java).create().get()
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadVideoService::class.java), service.onBind(Intent())
        )
    }

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
    }

    private fun home() = AppDriver.launch() as HomeActivity

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * True if any toast so far carried this string, so it still holds after later toasts;
     * ShadowToast.reset clears it.
     */
    private fun toasted(id: Int) = ShadowToast.showedToast(app.getString(id))

    private fun enterAndDownload(home: HomeActivity, link: String) {
        home.findViewById<EditText>(R.id.url).setText(link)
        home.findViewById<Button>(R.id.download).performClick()
    }

    private fun choose(home: HomeActivity, button: Int) {
        // The choice dialog appears only after the crawl returns from a background thread, hence
        // the poll.
        AppDriver.waitFor("the choice") { home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DOWNLOAD) != null }
        val choice = home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DOWNLOAD) as ChooseDownloadDialog
        choice.requireView().findViewById<Button>(button).performClick()
        // Runs the work posted by the click, such as starting the download, before the caller
        // checks anything.
        AppDriver.idle()
    }

    /**
     * Reads the table straight through the open helper, not through the DAO.
     */
    private fun records() = TrillerDatabase.getInstance(app).openHelper.readableDatabase
        .query("SELECT path, type, author FROM video").use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getInt(1), c.getString(2)) else null }.toList()
        }

    @Test
    fun pasteFillsTheBoxFromTheClipboard() {
        val home = home()
        val paste = home.findViewById<Button>(R.id.paste)
        paste.performClick()
        // With the clipboard still empty, pasting gives the not_found_link toast.
        assertEquals(app.getString(R.string.not_found_link), toast())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "https://v.triller.co/abc"))
        paste.performClick()
        assertEquals("https://v.triller.co/abc", home.findViewById<EditText>(R.id.url).text.toString())
        assertEquals(app.getString(R.string.paste_link), toast())
    }

    @Test
    fun downloadButtonRefusesAnEmptyBoxAndOtherLinks() {
        val home = home()
        enterAndDownload(home, "")
        assertEquals(app.getString(R.string.please_enter_link), toast())
        // A link outside the accepted host gives error_link.
        enterAndDownload(home, "https://example.org/video/1")
        assertEquals(app.getString(R.string.error_link), toast())
    }

    @Test
    fun videoIsCrawledDownloadedIntoMediaStoreAndRecorded() {
        val home = home()
        enterAndDownload(home, "https://v.triller.co/abc")
        // The progress dialog is showing while the crawl is still running.
        assertTrue((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        choose(home, R.id.downloadVideo)
        assertTrue(home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_DOWNLOAD_DIALOG) is DownloadDialog)
        AppDriver.waitFor("the download") { toasted(R.string.download_successful) }
        // The success toast and the row may arrive in either order, so each is awaited separately.
        AppDriver.waitFor("the record") { records().isNotEmpty() }
        val (path, type, author) = records().single()
        assertEquals(Video.VIDEO, type)
        assertEquals("alice", author)
        // path is a MediaStore content URI, and reading it back must give exactly the served
        // bytes.
        assertArrayEquals(videoBytes, app.contentResolver.openInputStream(Uri.parse(path))!!.use { it.readBytes() })
        val columns = arrayOf(MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RELATIVE_PATH)
        app.contentResolver.query(Uri.parse(path), columns, null, null, null)!!.use {
            // The display name is digits followed by .mp4, and the file sits under Movies.
            assertTrue(it.moveToFirst() && it.getString(0).matches(Regex("\\d+\\.mp4")))
            assertEquals(Environment.DIRECTORY_MOVIES, it.getString(1).trimEnd('/'))
        }
        // The app also broadcasts a media-scan request for the saved file.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        assertNull(home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_DOWNLOAD_DIALOG))
    }

    @Test
    fun crawlEndingWhileStoppedOffersTheChoiceOnReturn() {
        val controller = AppDriver.open(HomeActivity::class.java)
        val home = controller.get()
        enterAndDownload(home, "https://v.triller.co/abc")
        // The crawl finishes while the activity is stopped. saveVideo is filled, but the choice
        // dialog must wait until the activity starts again.
        controller.pause().stop()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().single()
        AppDriver.waitFor("the crawl") { fragment.saveVideo != null }
        assertNull(home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DOWNLOAD))
        controller.start().resume()
        choose(home, R.id.downloadVideo)
        AppDriver.waitFor("the download") { toasted(R.string.download_successful) }
        AppDriver.waitFor("the record") { records().isNotEmpty() }
    }

    @Test
    fun leavingDuringACrawlDropsItsLateResult() {
        val errors = ArrayList<Throwable>()
        // Collects errors Rx cannot deliver to a subscriber, such as one from a disposed stream;
        // the test expects none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holds the API request until the activities are closed, then answers 404; asked proves
        // the crawl is in flight.
        routes["/v1.5/api/videos/42"] = { exchange ->
            asked.countDown()
            release.await()
            exchange.sendResponseHeaders(404, -1)
        }
        enterAndDownload(home(), "https://v.triller.co/abc")
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        AppDriver.closeAll()
        release.countDown()
        // Gives the released request time to fail on its own thread, then runs whatever it posted
        // to the main looper.
        Thread.sleep(500)
        AppDriver.idle()
        // Reset before asserting, so a failure does not leave the handler installed for later
        // tests.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun crawlFailuresShowProcessingError() {
        val home = home()
        // No route is registered for /missing, so the crawl fails at its first step.
        enterAndDownload(home, "https://v.triller.co/missing")
        AppDriver.waitFor("the error") { toasted(R.string.processing_link_error) }
        // The second case: the API answers with no videos.
        routes["/v1.5/api/videos/42"] = apiAnswer("")
        // Clears the first error toast, so the second waitFor cannot pass on it.
        ShadowToast.reset()
        enterAndDownload(home, "https://v.triller.co/abc")
        AppDriver.waitFor("the error") { toasted(R.string.processing_link_error) }
        assertNull(home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DOWNLOAD))
    }

    @Test
    fun serverErrorShowsDownloadFail() {
        // The media route answers 500, and no record may be written.
        routes["/media/42.mp4"] = LocalServer.status(500)
        val home = home()
        enterAndDownload(home, "https://v.triller.co/abc")
        choose(home, R.id.downloadVideo)
        AppDriver.waitFor("the failure") { toasted(R.string.download_fail) }
        assertTrue(records().isEmpty())
    }

    @Test
    fun cancelStopsTheDownloadAndClosesTheDialog() {
        val release = CountDownLatch(1)
        // Sends the header for the full size, then 100 bytes, and blocks, so the download stays in
        // progress until release.
        routes["/media/42.mp4"] = { exchange ->
            exchange.sendResponseHeaders(200, videoBytes.size.toLong())
            exchange.responseBody.write(videoBytes, 0, 100)
            exchange.responseBody.flush()
            release.await()
        }
        val home = home()
        enterAndDownload(home, "https://v.triller.co/abc")
        choose(home, R.id.downloadVideo)
        // The service sets taskDownload once the download begins.
        AppDriver.waitFor("the download to start") { service.taskDownload != null }
        val dialog = home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_DOWNLOAD_DIALOG) as DialogFragment
        dialog.requireView().findViewById<Button>(R.id.cancel).performClick()
        // Released after the cancel, so the server thread can finish its handler.
        release.countDown()
        AppDriver.idle()
        assertTrue(service.taskDownload!!.isCancelled)
        assertNull(home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_DOWNLOAD_DIALOG))
        // Gives the cancelled task time to end on its thread; neither a success toast nor a record
        // may follow.
        Thread.sleep(300)
        AppDriver.idle()
        assertTrue(!toasted(R.string.download_successful) && records().isEmpty())
    }

    @Test
    fun soundIsConvertedToMp3AndTheRecordPointsAtIt() {
        val audio = ByteArray(4000) { (it % 7).toByte() }
        // Robolectric's extractor gets one stereo 44100 Hz AAC track, filed under the video URL,
        // holding these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoUrl), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio)
        val home = home()
        enterAndDownload(home, "https://v.triller.co/abc")
        choose(home, R.id.downloadSound)
        AppDriver.waitFor("the conversion") { toasted(R.string.convert_mp3_success) }
        AppDriver.waitFor("the update") { records().singleOrNull()?.first?.endsWith(".mp3") == true }
        val (path, type) = records().single()
        assertEquals(Video.SOUND, type)
        val mp3 = File(path)
        // The mp3 goes into the folder SettingUtil names, and the record's path is changed to
        // point at it.
        assertEquals(File(SettingUtil.getFolder()), mp3.parentFile)
        assertTrue(mp3.name.matches(Regex("sound_\\d+\\.mp3")))
        // The mp3's bytes must equal the track's sample bytes.
        assertArrayEquals(audio, mp3.readBytes())
    }

    @Test
    fun failedConversionShowsConvertError() {
        // No extractor track is registered in this test, so the conversion reports
        // convert_mp3_error.
        val home = home()
        enterAndDownload(home, "https://v.triller.co/abc")
        choose(home, R.id.downloadSound)
        AppDriver.waitFor("the conversion") { toasted(R.string.convert_mp3_error) }
    }

    @Test
    fun sharedLinkOpensHomeAndIsCrawledAtOnce() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look https://v.triller.co/abc")
        // Resolved through the manifest's intent filters, so follow starts the real share target.
        val target = app.packageManager.resolveActivity(share, 0)!!.activityInfo
        share.component = ComponentName(target.packageName, target.name)
        val home = AppDriver.follow(share) as HomeActivity
        AppDriver.waitFor("the choice") { home.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DOWNLOAD) != null }
        // Home clears EXTRA_TEXT after taking the link from it, so the same share is not crawled
        // again.
        assertEquals("", home.intent.getStringExtra(Intent.EXTRA_TEXT))

        share.putExtra(Intent.EXTRA_TEXT, "no link here")
        // The same share with text but no link gives the error_link toast.
        AppDriver.follow(share)
        assertEquals(app.getString(R.string.error_link), toast())
    }
}
