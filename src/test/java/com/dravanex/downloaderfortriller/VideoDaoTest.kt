package com.dravanex.downloaderfortriller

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
        val videos = listOf(Video.VIDEO, Video.SOUND, Video.SOUND).mapIndexed { i, type -> Video("v$i", "", "", "", "", "", i.toLong(), "/v$i", type) }
        AppDriver.background { videos.forEach { it.id = dao.insertHistory(it).toInt() } }
        val all = { AppDriver.background { (dao.getAll().create() as LimitOffsetDataSource<Video>).loadRange(0, 10) } }
        assertEquals(listOf("v2", "v1", "v0"), all().map { it.author })

        var sounds: List<Video>? = null
        dao.getAllByType(Video.SOUND).observeForever { sounds = it }
        AppDriver.waitFor("the sounds") { sounds != null }
        assertEquals(listOf("v2", "v1"), sounds!!.map { it.author })

        videos[1].path = "/v1.mp3"
        AppDriver.background { dao.updateHistory(videos[1]) }
        AppDriver.waitFor("the update") { sounds!!.any { it.path == "/v1.mp3" } }

        AppDriver.background { dao.deleteHistory(videos[2]) }
        assertEquals(listOf("v1", "v0"), all().map { it.author })
        AppDriver.waitFor("the deletion") { sounds!!.map { it.author } == listOf("v1") }
    }
}
