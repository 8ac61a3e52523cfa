/*
 * Room database holding only the video table, handed out as one lazily built instance per process
 * through getInstance. Callers reach the VideoDao from that instance.
 */
package com.dravanex.downloaderfortriller.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dravanex.downloaderfortriller.dao.VideoDao
import com.dravanex.downloaderfortriller.entity.Video

@Database(entities = [Video::class], version = 1)
abstract class TrillerDatabase : RoomDatabase() {

    abstract fun historyDao(): VideoDao

    companion object {
        /**
         * Volatile so a thread that skips the lock on the first check still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: TrillerDatabase? = null

        fun getInstance(context: Context) : TrillerDatabase {
            if (instance == null) {
                synchronized(TrillerDatabase::class) {
                    // Re-check under the lock so concurrent callers share one database
                    if (instance == null) {
                        // The application context keeps the process-wide singleton from holding on
                        // to an Activity.
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            TrillerDatabase::class.java, "triller_database"
                        )
                            .build()
                    }
                }
            }
            // Non-null here because both branches above leave instance set.
            return instance!!
        }
    }
}
