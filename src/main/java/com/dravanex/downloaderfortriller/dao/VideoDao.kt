/*
 * Declares Room access to the video table: a paged source of every row, a per-type list as
 * LiveData, and insert, update and delete of single rows.
 */
package com.dravanex.downloaderfortriller.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dravanex.downloaderfortriller.entity.Video

@Dao
interface VideoDao {
    @Query("SELECT * FROM video")
    fun getAll(): DataSource.Factory<Int, Video>

    /**
     * Newest first by download_time; the LiveData emits again whenever the video table changes.
     */
    @Query("SELECT * FROM video where type = :type ORDER BY download_time DESC")
    fun getAllByType(type: Int): LiveData<List<Video>>

    /**
     * Returns the new row id; under Room's default abort strategy a primary-key clash throws.
     */
    @Insert
    fun insertHistory(video: Video): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateHistory(video: Video)

    @Delete
    fun deleteHistory(video: Video)
}
