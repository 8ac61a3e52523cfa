/*
 * Builds the SQLite open helper for the single video table through Room's RoomOpenHelper. On first
 * creation it runs createAllTables, and on every open it stores the database and starts
 * invalidation tracking. It also compares the live table with the expected schema in
 * onValidateSchema. createInvalidationTracker watches only video, clearAllTables empties it, and
 * historyDao lazily builds the one DAO instance that works on this database.
 */
package com.dravanex.downloaderfortriller.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dravanex.downloaderfortriller.dao.VideoDao;
import com.dravanex.downloaderfortriller.dao.VideoDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The implementation Room loads by name for TrillerDatabase: it creates and checks the video
 * table whose ten columns VideoDao_Impl binds, and hands out one VideoDao_Impl.
 */
public final class TrillerDatabase_Impl extends TrillerDatabase {
    /**
     * Written into room_master_table at creation and given to RoomOpenHelper as both the current
     * and the legacy hash. RoomOpenHelper compares it with the stored row when an existing file is
     * opened.
     */
    private static final String IDENTITY_HASH = "e426174564a8226d09de1ac10c566317";
    /**
     * volatile, so the unlocked first check in historyDao sees a DAO fully built by another
     * thread.
     */
    private volatile VideoDao __videoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) declares schema version 1, which RoomOpenHelper compares with the version
        // stored in the file.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // id is AUTOINCREMENT, so ids of deleted rows are not handed out again. Every
                // other column is NOT NULL, so an insert must supply all nine values.
                db.execSQL("CREATE TABLE IF NOT EXISTS `video` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `author` TEXT NOT NULL, `description` TEXT NOT NULL, `web_url` TEXT NOT NULL, `avatar` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `url` TEXT NOT NULL, `download_time` INTEGER NOT NULL, `path` TEXT NOT NULL, `type` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE on a fixed id keeps room_master_table at a single row however often
                // this runs.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{IDENTITY_HASH});
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `video`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks holds the callbacks registered on the database builder and is null
                // when none were added, hence the check.
                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before internalInitInvalidationTracker installs tracking on
                // this connection and before user onOpen callbacks can run queries.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.size(); i++) {
                        mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The column order here follows the bind indices of VideoDao_Impl: 1 is id, 10 is type.
                final HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(10);
                // The fourth argument is the primary-key position: 1 for id and 0 for every column
                // outside the key. true marks NOT NULL, matching the CREATE statement.
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("web_url", new TableInfo.Column("web_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("avatar", new TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("download_time", new TableInfo.Column("download_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo expected = new TableInfo("video", columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Reads the live table's columns. A missing table yields no columns and fails the
                // comparison.
                final TableInfo existing = TableInfo.read(db, "video");
                if (!expected.equals(existing)) {
                    // The message puts the expected and found schemas side by side. Room refuses
                    // the open with it, so a column whose type or nullability differs stops the
                    // database from opening.
                    return new RoomOpenHelper.ValidationResult(false, "video(com.dravanex.downloaderfortriller.entity.Video).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The name and the helper factory come from the builder's configuration; only the callback
        // is supplied here.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables and no views, so changes to video are the only ones that
        // notify observers.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "video");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries;
        // AppDriver.freshDatabase calls this from a separate thread for that reason.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `video`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs in finally, so a failed delete still ends the transaction. The FULL
            // checkpoint moves the write-ahead log into the main file before VACUUM runs.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the step is skipped while the caller
            // still holds an outer one.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public VideoDao historyDao() {
        // Double-checked lazy creation: once the DAO is built, calls return without locking and
        // always get the same instance.
        if (__videoDao != null) {
            return __videoDao;
        }
        synchronized (this) {
            if (__videoDao == null) {
                __videoDao = new VideoDao_Impl(this);
            }
            return __videoDao;
        }
    }
}
