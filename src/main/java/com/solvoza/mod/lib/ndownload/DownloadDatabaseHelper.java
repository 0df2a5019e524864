/*
 * Creates and versions the SQLite file download.db, which keeps one tb_download row per download
 * id. The block maps are stored as JSON text.
 */
package com.solvoza.mod.lib.ndownload;

import android.content.Context;

public final class DownloadDatabaseHelper extends android.database.sqlite.SQLiteOpenHelper {

    public DownloadDatabaseHelper(Context context) {
        // Schema version 2. Opening an older file runs onUpgrade.
        super(context, "download.db", null, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(android.database.sqlite.SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE tb_download  (id  TEXT NOT NULL,url  TEXT,contentLength  INTEGER DEFAULT 0,currentLength  INTEGER DEFAULT 0,threadCount INTEGER DEFAULT 0,blockRanges  TEXT,blockCompletions  TEXT,blockDownloadedRanges  TEXT,isSupportRange  INTEGER,blockLength  INTEGER,blockCount  INTEGER,downloadElapsedTime  INTEGER,lastDownloadPeriod  TEXT,PRIMARY KEY (id));");
        } catch (android.database.sqlite.SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled. It adds the two columns that onCreate already
        // includes for new files, and the elapsed time defaults to 0.
        if (oldVersion == 1 && newVersion == 2) {
            sqLiteDatabase.execSQL("ALTER TABLE tb_download add downloadElapsedTime INTEGER NOT NULL DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE tb_download add lastDownloadPeriod TEXT");
        }
    }
}
