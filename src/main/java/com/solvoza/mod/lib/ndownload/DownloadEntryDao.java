/*
 * Loads and saves download records in tb_download. On save, the block maps of a DownloadEntry are
 * turned into JSON text, and on load they are parsed back using type tokens. Both methods share
 * one database helper and one JSON converter, which are created in the constructor.
 */
package com.solvoza.mod.lib.ndownload;

import android.content.Context;

import java.util.HashMap;

public final class DownloadEntryDao {
    public final DownloadDatabaseHelper dbHelper;
    public final com.google.gson.Gson gson;

    public DownloadEntryDao(Context context) {
        this.dbHelper = new DownloadDatabaseHelper(context);
        this.gson = new com.google.gson.Gson();
    }
    public static DownloadEntryDao instance;

    public final DownloadEntry queryEntry(String entryId) {
        android.database.sqlite.SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // The id is passed as a bound argument. Since id is the primary key, at most one row
        // matches. The loop keeps the last row read, and the method returns null when none match.
        android.database.Cursor cursor = writableDatabase.rawQuery("SELECT * from tb_download WHERE id=?", new String[]{entryId});
        DownloadEntry entry = null;
        while (cursor.moveToNext()) {
            DownloadEntry entry2 = DownloadEntry.obtain(cursor.getString(cursor.getColumnIndexOrThrow("id")), cursor.getString(cursor.getColumnIndexOrThrow("url")));
            entry2.contentLength = cursor.getLong(cursor.getColumnIndexOrThrow("contentLength"));
            entry2.currentLength = cursor.getLong(cursor.getColumnIndexOrThrow("currentLength"));
            entry2.downloadThreadSize = cursor.getInt(cursor.getColumnIndexOrThrow("threadCount"));
            String rangeMapJson = cursor.getString(cursor.getColumnIndexOrThrow("blockRanges"));
            com.google.gson.reflect.TypeToken<HashMap<Integer, DownloadPair<Long, Long>>> rangeMapToken = new BlockRangesTypeToken();
            // The token gives the converter the full generic type, so the JSON becomes a HashMap
            // keyed by block index with Long pairs as values.
            entry2.blockRanges = (HashMap) this.gson.fromJson(rangeMapJson, rangeMapToken.getType());
            String downloadedRangesJson = cursor.getString(cursor.getColumnIndexOrThrow("blockDownloadedRanges"));
            com.google.gson.reflect.TypeToken<HashMap<Integer, Long>> downloadedRangesToken = new BlockDownloadedRangesTypeToken();
            entry2.blockDownloadedRanges = (HashMap) this.gson.fromJson(downloadedRangesJson, downloadedRangesToken.getType());
            String completionsJson = cursor.getString(cursor.getColumnIndexOrThrow("blockCompletions"));
            com.google.gson.reflect.TypeToken<HashMap<Integer, Boolean>> completionsToken = new BlockCompletionsTypeToken();
            entry2.blockCompletions = (HashMap) this.gson.fromJson(completionsJson, completionsToken.getType());
            // The column holds 0 when ranges are supported, the reverse of the field. saveEntry
            // writes the same inverted value, so the two stay in step.
            entry2.isRangeSupported = cursor.getInt(cursor.getColumnIndexOrThrow("isSupportRange")) == 0;
            entry2.blockLength = cursor.getLong(cursor.getColumnIndexOrThrow("blockLength"));
            entry2.blockCount = cursor.getInt(cursor.getColumnIndexOrThrow("blockCount"));
            entry2.downloadElapsedTime = cursor.getInt(cursor.getColumnIndexOrThrow("downloadElapsedTime"));
            entry2.lastDownloadPeriod = cursor.getString(cursor.getColumnIndexOrThrow("lastDownloadPeriod"));


            entry = entry2;
        }
        cursor.close();
        return entry;
    }

    public final void saveEntry(DownloadEntry entry) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("id", entry.id);
        values.put("url", entry.url);
        values.put("contentLength", Long.valueOf(entry.contentLength));
        values.put("currentLength", Long.valueOf(entry.currentLength));
        values.put("threadCount", Integer.valueOf(entry.downloadThreadSize));
        // Stored inverted: true becomes 0 and false becomes 1, matching the == 0 test in
        // queryEntry.
        values.put("isSupportRange", Integer.valueOf(!entry.isRangeSupported ? 1 : 0));
        values.put("blockCount", Integer.valueOf(entry.blockCount));
        values.put("blockLength", Long.valueOf(entry.blockLength));
        values.put("blockRanges", this.gson.toJson(entry.blockRanges));
        values.put("blockDownloadedRanges", this.gson.toJson(entry.blockDownloadedRanges));
        values.put("blockCompletions", this.gson.toJson(entry.blockCompletions));
        values.put("downloadElapsedTime", Long.valueOf(entry.downloadElapsedTime));
        values.put("lastDownloadPeriod", entry.lastDownloadPeriod);
        // This is an update matched by id, so no row is added when none exists yet for that id.
        this.dbHelper.getWritableDatabase().update("tb_download", values, " id=?", new String[]{entry.id});
    }
}
