/*
 * One download's saved progress, as a tb_download row holds it: its size, the bytes done, the
 * block layout and the per-block maps, and the time spent downloading.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;

public final class DownloadEntry {
    public String id;
    public String url;
    public long contentLength;
    public long currentLength;
    public int downloadThreadSize;
    public boolean isRangeSupported;
    public long blockLength;
    public int blockCount;
    public HashMap<Integer, DownloadPair<Long, Long>> blockRanges = new HashMap<>();
    public HashMap<Integer, Long> blockDownloadedRanges = new HashMap<>();
    public HashMap<Integer, Boolean> blockCompletions = new HashMap<>();
    public long downloadElapsedTime;
    public String lastDownloadPeriod;

    public static DownloadEntry obtain(String id, String url) {
        DownloadEntry entry = new DownloadEntry();
        entry.id = id;
        entry.url = url;
        return entry;
    }

    /**
     * Forgets the bytes fetched so far, so the download starts again from the first byte.
     */
    public final void reset() {
        currentLength = 0;
        blockDownloadedRanges.clear();
        blockCompletions.clear();
    }
}
