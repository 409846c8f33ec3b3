// Stand-in for the WCDB library (com.tencent.wcdb), which is not served: only what this app uses,
// over Android's own SQLite.
package com.tencent.wcdb.core;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * One database file. The app's DAOs work on the SQLiteDatabase it hands out.
 */
public class Database {
    private final String path;
    private SQLiteDatabase db;

    public Database(String path) {
        this.path = path;
    }

    /**
     * Opens the file on first use (creating it and its folder when missing) and keeps it open.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db == null || !db.isOpen()) {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
        }
        return db;
    }
}
