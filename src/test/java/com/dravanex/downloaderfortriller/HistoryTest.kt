/*
 * Drives the history tab of the home screen under Robolectric. setUp marks the first run done,
 * resets the database, launches home and selects the second tab, so every test starts with an
 * empty list. Records are inserted through the same VideoViewModel that the screen observes.
 * record() then waits until the adapter shows exactly those rows, so no test touches a row before
 * it exists. Each test clicks a row or one of its buttons and checks the started intent, the
 * latest toast, popup or dialog, or the list shrinking to zero, and tearDown calls
 * AppDriver.closeAll after every test.
 */
package com.dravanex.downloaderfortriller

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dravanex.downloaderfortriller.activity.HomeActivity
import com.dravanex.downloaderfortriller.activity.PlayVideoActivity
import com.dravanex.downloaderfortriller.dialog.InfoDialog
import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.util.SettingUtil
import com.dravanex.downloaderfortriller.viewmodel.VideoViewModel
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The history list, play, item menu, info, delete. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app get() = AppDriver.app
    private lateinit var home: HomeActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        // Marking the first run as done makes the launch open home instead of the guide, which
        // StartTest shows appears otherwise.
        SettingUtil.setFirstRun()
        AppDriver.freshDatabase()
        home = AppDriver.launch() as HomeActivity
        // Tab index 1 is the history tab, whose title StartTest checks; idling lets the switch
        // settle before the list is looked up.
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppDriver.idle()
        list = home.findViewById(R.id.history)
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    /**
     * Builds a record whose description, link and media URL come from the author: author "alice"
     * gives description "about alice" and a link and media URL ending in alice. The two empty
     * strings fill the avatar and thumbnail, and the download time is the current clock.
     */
    private fun video(author: String, type: Int, path: String) = Video(
        author, "about $author", "https://v.triller.co/$author", "", "", "https://social.triller.co/$author.mp4",
        System.currentTimeMillis(), path, type
    )

    /** Adds records through the app's own view model, as a download does, and waits for the list. */
    private fun record(vararg videos: Video) {
        // The model is scoped to home, so the inserts reach the same data that the history list
        // observes.
        val model = ViewModelProviders.of(home).get(VideoViewModel::class.java)
        videos.forEach { model.insert(it) }
        // The wait needs both a matching count and a bound holder at position 0, because row()
        // dereferences the holder with !!. It compares against videos.size, so it assumes the list
        // started empty.
        AppDriver.waitFor("the list") { list.adapter!!.itemCount == videos.size && list.findViewHolderForAdapterPosition(0) != null }
    }

    /**
     * Creates a real MediaStore entry holding ten bytes and returns its content URI as a string,
     * so play and delete have a file that exists.
     */
    private fun mediaStoreFile(): String {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "clip")
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        }
        val uri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(10)) }
        return uri.toString()
    }

    /**
     * Throws if the row is not bound; record() waits only for row 0.
     */
    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Waits until the type icon is decoded into a bitmap, then samples its middle pixel, which the
     * list test compares with a fixed colour for each record type.
     */
    private fun centreColour(image: ImageView): Int {
        AppDriver.waitFor("the icon") { image.drawable is BitmapDrawable }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun listShowsRecordsNewestFirstOrTheEmptyLayout() {
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty_layout).visibility)
        assertEquals(View.GONE, list.visibility)
        // The second record is inserted last, and the assertions below expect it in row 0.
        record(video("older", Video.VIDEO, "/a.mp4"), video("newer", Video.SOUND, "/b.mp3"))
        assertEquals(View.GONE, home.findViewById<View>(R.id.empty_layout).visibility)
        assertEquals("newer", row(0).findViewById<TextView>(R.id.title).text)
        assertEquals("about newer", row(0).findViewById<TextView>(R.id.description).text)
        assertEquals("older", row(1).findViewById<TextView>(R.id.title).text)
        // Video and sound records get different icon colours; row 0 holds the sound record here.
        assertEquals(Color.rgb(25, 118, 210), centreColour(row(0).findViewById(R.id.historyType)))
        assertEquals(Color.rgb(211, 47, 47), centreColour(row(1).findViewById(R.id.historyType)))
    }

    @Test
    fun tappingARecordPlaysItsFile() {
        val path = mediaStoreFile()
        record(video("alice", Video.VIDEO, path))
        row(0).performClick()
        // The tap must start the player, carrying the record's path in the "path" extra.
        val intent = AppDriver.nextStarted()!!
        assertEquals(PlayVideoActivity::class.java.name, intent.component!!.className)
        assertEquals(path, intent.getStringExtra("path"))
        // The captured intent is then opened for real to check that the player loads that URI, and
        // pausing must release the player, leaving null.
        val controller = AppDriver.open(PlayVideoActivity::class.java, intent)
        val player = controller.get().player!!
        assertEquals(Uri.parse(path), player.currentMediaItem!!.playbackProperties!!.uri)
        controller.pause()
        assertNull(controller.get().player)
    }

    @Test
    fun recordWithoutPathIsRemoved() {
        // An empty path counts as a missing file: the tap shows the not-found toast, deletes the
        // record and starts nothing.
        record(video("ghost", Video.VIDEO, ""))
        row(0).performClick()
        assertEquals(app.getString(R.string.not_found_video), ShadowToast.getTextOfLatestToast())
        AppDriver.waitFor("the removal") { list.adapter!!.itemCount == 0 }
        assertNull(AppDriver.nextStarted())
    }

    @Test
    fun itemMenuCopiesSharesAndShowsTheFolder() {
        record(video("song", Video.SOUND, "/music/song.mp3"))
        row(0).findViewById<View>(R.id.historyMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's own listener with the item found by id, as a user's choice would.
        val click = { id: Int -> shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id)) }
        click(R.id.copy_link)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://v.triller.co/song", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        click(R.id.share)
        val share = AppDriver.nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("audio/*", share.type)
        assertEquals(Uri.parse("/music/song.mp3"), share.getParcelableExtra(Intent.EXTRA_STREAM))
        // Show folder only toasts the full path.
        click(R.id.show_folder)
        assertEquals("/music/song.mp3", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun infoShowsTheLabelledDetails() {
        record(video("alice", Video.VIDEO, "/a.mp4"))
        row(0).findViewById<View>(R.id.historyInfo).performClick()
        // The info dialog puts a label before each field.
        val info = ShadowDialog.getLatestDialog() as InfoDialog
        assertTrue(info.isShowing)
        assertEquals("Title : alice", info.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Description : about alice", info.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("Link : https://v.triller.co/alice", info.findViewById<TextView>(R.id.Triller_link).text.toString())
        info.findViewById<View>(R.id.close).performClick()
        assertTrue(!info.isShowing)
    }

    @Test
    fun deleteAsksFirstThenRemovesFileAndRecord() {
        val path = mediaStoreFile()
        record(video("alice", Video.VIDEO, path))
        row(0).findViewById<View>(R.id.historyDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancelling with the negative button must leave the record in place.
        AppDriver.idle()
        assertEquals(1, list.adapter!!.itemCount)
        row(0).findViewById<View>(R.id.historyDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes the record asynchronously, so the test waits for it. Afterwards the
        // empty layout returns and the MediaStore entry is gone, which the query reports as null
        // or zero rows.
        AppDriver.waitFor("the removal") { list.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty_layout).visibility)
        app.contentResolver.query(Uri.parse(path), null, null, null, null).use { assertTrue(it == null || it.count == 0) }
    }
}
