/*
 * Exposes a paged LiveData list of Video rows from VideoRepository to the UI and passes insert,
 * update and delete straight through to it.
 */
package com.dravanex.downloaderfortriller.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.paging.PagedList

import com.dravanex.downloaderfortriller.entity.Video
import com.dravanex.downloaderfortriller.repository.VideoRepository

class VideoViewModel(application: Application) : AndroidViewModel(application) {
    val allPaging : LiveData<PagedList<Video>>
        get() = allVideo
    private val repository = VideoRepository(application)
    private val allVideo: LiveData<PagedList<Video>>
    /**
     * Runs after the repository initializer above it, so getAll sees a constructed repository;
     * moving this block above that line would break it.
     */
    init {
        allVideo = repository.getAll()
    }

    fun insert(video: Video){
        repository.insert(video)
    }
    fun update(video: Video){
        repository.update(video)
    }
    fun delete(video: Video){
        repository.delete(video)
    }

}
