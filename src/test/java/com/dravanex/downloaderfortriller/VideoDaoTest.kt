/*
 * Inserts three rows through the DAO on a background thread, then checks the paged list of all
 * rows and the live list of sounds after each step: the inserts, an update of one path and a
 * delete. The paged query is read straight from its LimitOffsetDataSource. The sounds query is
 * read by a short-lived observer, so each check sees the writes made before it.
 */
package com.dravanex.downloaderfortriller

import androidx.lifecycle.Observer
import androidx.room.paging.LimitOffsetDataSource
import com.dravanex.downloaderfortriller.database.TrillerDatabase
import com.dravanex.downloaderfortriller.entity.Video
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VideoDao_Impl on the real database that TrillerDatabase_Impl makes. */
@RunWith(RobolectricTestRunner::class)
class VideoDaoTest {

    @Test
    fun insertUpdateDeleteAndBothQueries() {
        AppDriver.freshDatabase()
        val dao = TrillerDatabase.getInstance(AppDriver.app).historyDao()
        // Authors v0 to v2 get types VIDEO, SOUND and SOUND, so the sound query expects only v1
        // and v2.
        val videos = listOf(Video.VIDEO, Video.SOUND, Video.SOUND).mapIndexed { i, type -> Video("v$i", "", "", "", "", "", i.toLong(), "/v$i", type) }
        // The ids that insertHistory returns are stored back on the objects, so the later update
        // and delete match the inserted rows.
        AppDriver.background { videos.forEach { it.id = dao.insertHistory(it).toInt() } }
        val all = { AppDriver.background { (dao.getAll().create() as LimitOffsetDataSource<Video>).loadRange(0, 10) } }
        assertEquals(listOf("v2", "v1", "v0"), all().map { it.author })

        // A new observer each time: its first value is queried after the write before it.
        val sounds = {
            val live = dao.getAllByType(Video.SOUND)
            var list: List<Video>? = null
            val observer = Observer<List<Video>> { list = it }
            live.observeForever(observer)
            AppDriver.waitFor("the sounds") { list != null }
            live.removeObserver(observer)
            list!!.map { it.author to it.path }
        }
        assertEquals(listOf("v2" to "/v2", "v1" to "/v1"), sounds())

        videos[1].path = "/v1.mp3"
        AppDriver.background { dao.updateHistory(videos[1]) }
        assertEquals(listOf("v2" to "/v2", "v1" to "/v1.mp3"), sounds())

        // videos[2] is v2, a sound, so deleting it removes it from both queries.
        AppDriver.background { dao.deleteHistory(videos[2]) }
        assertEquals(listOf("v1", "v0"), all().map { it.author })
        assertEquals(listOf("v1" to "/v1.mp3"), sounds())
    }
}
