/*
 * Stores and reads Video rows in the `video` table of the shared database. The constructor builds
 * three statement adapters once, each binding a Video's fields by column position. Insert, delete
 * and update each run their adapter inside a transaction. Two read paths exist: a paging factory
 * ordered by id, newest first, and an observable list filtered by type that re-runs its query when
 * the invalidation tracker reports a change to `video`. Both readers look up cursor columns by
 * name, build a Video from nine fields and then set its id separately.
 */
package com.dravanex.downloaderfortriller.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dravanex.downloaderfortriller.entity.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class VideoDao_Impl implements VideoDao {
    /**
     * Shared by every adapter and query below; transactions and invalidation tracking all go
     * through this one database.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfVideo;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVideo;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfVideo;

    public VideoDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // Binding order must match the column list in createQuery exactly: positions 1 to 10 are
        // id, author, description, web_url, avatar, thumbnail, url, download_time, path, type.
        this.__insertionAdapterOfVideo = new EntityInsertionAdapter<Video>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Video video) {
                // Combined with nullif(?, 0) in the statement, an id of 0 is written as NULL
                // rather than 0; any nonzero id is inserted as given.
                supportSQLiteStatement.bindLong(1, video.getId());
                // Each nullable string field is checked first so that a null value is stored as
                // SQL NULL through bindNull instead of being passed to bindString.
                if (video.getAuthor() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, video.getAuthor());
                }
                if (video.getDescription() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, video.getDescription());
                }
                if (video.getWeb_url() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, video.getWeb_url());
                }
                if (video.getAvatar() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, video.getAvatar());
                }
                if (video.getThumbnail() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, video.getThumbnail());
                }
                if (video.getUrl() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, video.getUrl());
                }
                // download_time and type come from primitive getters, so they are bound directly
                // and never null.
                supportSQLiteStatement.bindLong(8, video.getDownload_time());
                if (video.getPath() == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    supportSQLiteStatement.bindString(9, video.getPath());
                }
                supportSQLiteStatement.bindLong(10, video.getType());
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict, such as a duplicate id, fail this
                // statement with an exception instead of overwriting the existing row.
                return "INSERT OR ABORT INTO `video`(`id`,`author`,`description`,`web_url`,`avatar`,`thumbnail`,`url`,`download_time`,`path`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__deletionAdapterOfVideo = new EntityDeletionOrUpdateAdapter<Video>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Video video) {
                // Only the id is bound, so the row is matched by id alone and the Video's other
                // fields play no part in the delete.
                supportSQLiteStatement.bindLong(1, video.getId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `video` WHERE `id` = ?";
            }
        };
        this.__updateAdapterOfVideo = new EntityDeletionOrUpdateAdapter<Video>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Video video) {
                // Positions 1 to 10 fill the SET clause, and position 11 binds the id again for
                // the WHERE clause, so the row is found by the Video's current id and rewritten in
                // full.
                supportSQLiteStatement.bindLong(1, video.getId());
                if (video.getAuthor() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, video.getAuthor());
                }
                if (video.getDescription() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, video.getDescription());
                }
                if (video.getWeb_url() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, video.getWeb_url());
                }
                if (video.getAvatar() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, video.getAvatar());
                }
                if (video.getThumbnail() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, video.getThumbnail());
                }
                if (video.getUrl() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, video.getUrl());
                }
                supportSQLiteStatement.bindLong(8, video.getDownload_time());
                if (video.getPath() == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    supportSQLiteStatement.bindString(9, video.getPath());
                }
                supportSQLiteStatement.bindLong(10, video.getType());
                supportSQLiteStatement.bindLong(11, video.getId());
            }

            @Override
            public String createQuery() {
                // OR REPLACE means a uniqueness conflict raised by the new values removes the
                // conflicting row instead of failing the update.
                return "UPDATE OR REPLACE `video` SET `id` = ?,`author` = ?,`description` = ?,`web_url` = ?,`avatar` = ?,`thumbnail` = ?,`url` = ?,`download_time` = ?,`path` = ?,`type` = ? WHERE `id` = ?";
            }
        };
    }

    @Override
    public long insertHistory(Video video) {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // transaction back; the returned value is the row id reported by insertAndReturnId.
        this.__db.beginTransaction();
        try {
            long id = this.__insertionAdapterOfVideo.insertAndReturnId(video);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteHistory(Video video) {
        this.__db.beginTransaction();
        try {
            // The count of affected rows returned by handle is dropped, so a Video whose id
            // matches no row deletes nothing and raises no error.
            this.__deletionAdapterOfVideo.handle(video);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateHistory(Video video) {
        this.__db.beginTransaction();
        try {
            // As with delete, an id with no matching row updates nothing and is not reported to
            // the caller.
            this.__updateAdapterOfVideo.handle(video);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public DataSource.Factory<Integer, Video> getAll() {
        // The query is acquired once per getAll call and shared by every data source this factory
        // creates.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM video ORDER BY id DESC", 0);
        return new DataSource.Factory<Integer, Video>() {
            @Override
            public LimitOffsetDataSource<Video> create() {
                // LimitOffsetDataSource pages through the query with LIMIT and OFFSET; listing
                // "video" ties it to that table, so a change to the table invalidates the source
                // and the pager asks the factory for a new one.
                return new LimitOffsetDataSource<Video>(VideoDao_Impl.this.__db, acquire, false, new String[]{"video"}) {
                    @Override
                    protected List<Video> convertRows(Cursor cursor) {
                        Video video;
                        // Indexes are resolved by column name for each page, so the order of
                        // columns in the table does not matter; a missing column throws.
                        int columnIndexOrThrow = cursor.getColumnIndexOrThrow("id");
                        int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("author");
                        int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("description");
                        int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("web_url");
                        int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("avatar");
                        int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("thumbnail");
                        int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("url");
                        int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("download_time");
                        int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("path");
                        int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("type");
                        ArrayList arrayList = new ArrayList(cursor.getCount());
                        while (cursor.moveToNext()) {
                            // The Video constructor takes no id, so the id is set afterwards;
                            // reading it with getInt keeps only an int-sized value.
                            video = new Video(cursor.getString(columnIndexOrThrow2), cursor.getString(columnIndexOrThrow3), cursor.getString(columnIndexOrThrow4), cursor.getString(columnIndexOrThrow5), cursor.getString(columnIndexOrThrow6), cursor.getString(columnIndexOrThrow7), cursor.getLong(columnIndexOrThrow8), cursor.getString(columnIndexOrThrow9), cursor.getInt(columnIndexOrThrow10));
                            video.setId(cursor.getInt(columnIndexOrThrow));
                            arrayList.add(video);
                        }
                        return arrayList;
                    }
                };
            }
        };
    }

    @Override
    public LiveData<List<Video>> getAllByType(int i) {
        // The type argument is bound once here; for example, getAllByType(2) matches only rows
        // with type = 2, ordered by latest download_time first.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM video where type = ? ORDER BY download_time DESC", 1);
        acquire.bindLong(1, i);
        // compute runs on the database's query executor, and runs again each time invalidate() is
        // called.
        return new ComputableLiveData<List<Video>>(this.__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<Video> compute() {
                Video video;
                // The observer is created on the first compute only and registered as a weak
                // observer, so this object's field is what keeps it reachable; any change to
                // `video` calls invalidate and schedules a fresh query.
                if (this._observer == null) {
                    this._observer = new InvalidationTracker.Observer("video") {
                        @Override
                        public void onInvalidated(Set<String> set) {
                            invalidate();
                        }
                    };
                    VideoDao_Impl.this.__db.getInvalidationTracker().addWeakObserver(this._observer);
                }
                // The cursor is closed in the finally block even when column lookup or row mapping
                // throws.
                Cursor query = VideoDao_Impl.this.__db.query(acquire);
                try {
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
                    int columnIndexOrThrow2 = query.getColumnIndexOrThrow("author");
                    int columnIndexOrThrow3 = query.getColumnIndexOrThrow("description");
                    int columnIndexOrThrow4 = query.getColumnIndexOrThrow("web_url");
                    int columnIndexOrThrow5 = query.getColumnIndexOrThrow("avatar");
                    int columnIndexOrThrow6 = query.getColumnIndexOrThrow("thumbnail");
                    int columnIndexOrThrow7 = query.getColumnIndexOrThrow("url");
                    int columnIndexOrThrow8 = query.getColumnIndexOrThrow("download_time");
                    int columnIndexOrThrow9 = query.getColumnIndexOrThrow("path");
                    int columnIndexOrThrow10 = query.getColumnIndexOrThrow("type");
                    // When no row has the requested type, the loop never runs and an empty list is
                    // delivered rather than null.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        video = new Video(query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.getString(columnIndexOrThrow5), query.getString(columnIndexOrThrow6), query.getString(columnIndexOrThrow7), query.getLong(columnIndexOrThrow8), query.getString(columnIndexOrThrow9), query.getInt(columnIndexOrThrow10));
                        video.setId(query.getInt(columnIndexOrThrow));
                        arrayList.add(video);
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            }

            @Override
            protected void finalize() {
                // Hands the acquired query back through release once this object is garbage
                // collected.
                acquire.release();
            }
        }.getLiveData();
    }
}
