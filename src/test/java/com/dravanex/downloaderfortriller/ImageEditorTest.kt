/*
 * Opens the image screen directly with Robolectric, once with a Video whose path points at a small
 * PNG and once with no extra at all. With the record, the author becomes the action bar title, the
 * image loads asynchronously into the photo view, and the Up item finishes the screen. Without the
 * record, the screen toasts an error and finishes at once.
 */
package com.dravanex.downloaderfortriller

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.dravanex.downloaderfortriller.activity.ImageEditorActivity
import com.dravanex.downloaderfortriller.entity.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The image screen, registered though nothing in the app opens it. */
@RunWith(RobolectricTestRunner::class)
class ImageEditorTest {

    @Test
    fun showsTheImageWithTheAuthorAsTitleAndUpCloses() {
        val file = File(AppDriver.app.filesDir, "photo.png")
        // An 8 by 8 red PNG written to app storage gives the loader a real file to decode.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val video = Video("alice", "", "", "", "", "", 0, file.path, Video.VIDEO)
        val intent = Intent(AppDriver.app, ImageEditorActivity::class.java).putExtra("history", video)
        val screen = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).setup().get()
        assertEquals("alice", screen.supportActionBar!!.title)
        // The image arrives asynchronously, so the test waits for a drawable.
        AppDriver.waitFor("the image") { screen.findViewById<ImageView>(R.id.photo).drawable != null }
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutAVideoItSaysSoAndCloses() {
        val screen = Robolectric.buildActivity(ImageEditorActivity::class.java).setup().get()
        assertEquals(AppDriver.app.getString(R.string.error_open_image), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
