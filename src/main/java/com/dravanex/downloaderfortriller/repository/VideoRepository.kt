/*
 * Wraps the DAO obtained from the shared TrillerDatabase. Reads come back as one LiveData paged
 * list built at construction. Insert, update and delete each start a new AsyncTask, so the DAO
 * write runs off the calling thread and these methods return before it finishes.
 */
package com.dravanex.downloaderfortriller.repository

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dravanex.downloaderfortriller.dao.VideoDao
import com.dravanex.downloaderfortriller.database.TrillerDatabase
import com.dravanex.downloaderfortriller.entity.Video

class VideoRepository(application: Application) {
    private var allVideo: LiveData<PagedList<Video>>
    private var videoDao: VideoDao

    init {
        val trillerDatabase: TrillerDatabase = TrillerDatabase.getInstance(application.applicationContext)
        videoDao = trillerDatabase.historyDao()
        // Pages hold ten items, and every getAll call returns this same LiveData instance.
        allVideo = LivePagedListBuilder<Int, Video>(
                videoDao.getAll(), 10).build()
    }

    fun getAll(): LiveData<PagedList<Video>> {
        return allVideo
    }

    fun insert(video: Video) {
        InsertHistoryTask(videoDao).execute(video)
    }

    fun update(video: Video) {
        UpdateVideoTask(videoDao).execute(video)
    }

    private class UpdateVideoTask(var dao: VideoDao) : AsyncTask<Video, Void, Unit>() {
        override fun doInBackground(vararg params: Video?) {
            dao.updateHistory(params[0]!!)
        }
    }

    private class InsertHistoryTask(private val dao: VideoDao) : AsyncTask<Video, Void, Unit>() {
        override fun doInBackground(vararg params: Video?) {
            // The row id from the insert is narrowed to Int and written back into the caller's
            // Video object, so that object gains its id only after the background insert finishes.
            params[0]!!.id = dao.insertHistory(params[0]!!).toInt()
        }
    }

    private class DeleteHistoryTask(private val dao: VideoDao) : AsyncTask<Video, Void, Unit>() {
        override fun doInBackground(vararg params: Video?) {
            dao.deleteHistory(params[0]!!)
        }
    }

    fun delete(video: Video) {
        DeleteHistoryTask(videoDao).execute(video)
    }
}
