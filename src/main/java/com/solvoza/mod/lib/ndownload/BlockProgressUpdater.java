/*
 * Runnable that applies a chunk of bytes read by one worker to the shared DownloadEntry by adding
 * it to the block's count and the total. It posts progress to the scheduler's executor, saves the
 * entry at most about every 100 ms, and reports a speed about every 500 ms. Cancellation is
 * checked before each report, so a cancelled scheduler gets no further progress or speed tasks.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class BlockProgressUpdater implements Runnable {
    public final int blockIndex;
    public final long bytesRead;
    public final BlockDownloader worker;

    public BlockProgressUpdater(BlockDownloader downloadWorker, int blockIndex, long bytesRead) {
        this.worker = downloadWorker;
        this.blockIndex = blockIndex;
        this.bytesRead = bytesRead;
    }

    @Override
    public final void run() {
        BlockDownloader worker = this.worker;
        DownloadTask scheduler = worker.listener;
        DownloadEntry downloadEntry = scheduler.entry;
        // Created when missing, so the first chunk of any block has a map to go into.
        if (downloadEntry.blockDownloadedRanges == null) {
            downloadEntry.blockDownloadedRanges = new HashMap<>();
        }
        // For every chunk, the scheduler's error round count and this thread's error count are
        // reset to 0, and a pending start of the next blocks may run, before the counts are updated.
        scheduler.errorRetryCount = 0;
        scheduler.blockErrorCounts[worker.threadIndex] = 0;
        scheduler.updateDownloadPeriodEnd(System.currentTimeMillis(), false);
        scheduler.refreshProgress(false);
        HashMap<Integer, Long> map = downloadEntry.blockDownloadedRanges;
        int blockIndex = this.blockIndex;
        // A block not yet in the map starts at 0. For example, 4096 bytes already recorded plus a
        // 1024-byte chunk stores 5120.
        long longValue = map.get(Integer.valueOf(blockIndex)) != null ? downloadEntry.blockDownloadedRanges.get(Integer.valueOf(blockIndex)).longValue() : 0L;
        long bytes = this.bytesRead;
        downloadEntry.blockDownloadedRanges.put(Integer.valueOf(blockIndex), Long.valueOf(longValue + bytes));
        long newLength = downloadEntry.currentLength + bytes;
        downloadEntry.currentLength = newLength;
        // Fraction of the whole file done; for example, 5120 of 20480 bytes gives 0.25. Because
        // this is float division, a contentLength of 0 gives infinity or NaN instead of throwing.
        float f = ((float) newLength) / ((float) downloadEntry.contentLength);
        boolean isCancelled = scheduler.destroyed;
        Executor executor = scheduler.executor;
        if (!isCancelled) {
            executor.execute(new ProgressRunnable(scheduler, f, 0));
        }
        // Saving is limited to once per 100 ms since the last saved report. The chunk that makes
        // currentLength equal contentLength is saved anyway.
        if (System.currentTimeMillis() - scheduler.lastUpdateTime > 100 || downloadEntry.currentLength == downloadEntry.contentLength) {
            // A failed save ends the run before the second progress report and the speed step.
            if (!scheduler.saveEntry(downloadEntry)) {
                return;
            }
            if (!scheduler.destroyed) {
                f = ((float) downloadEntry.currentLength) / ((float) downloadEntry.contentLength);
                executor.execute(new ProgressRunnable(scheduler, f, 1));
                scheduler.lastUpdateTime = System.currentTimeMillis();
            }
        }
        if (scheduler.destroyed) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long pendingBytes = scheduler.currentPeriodDownloadByBytes;
        // Speed is the pending bytes divided by a fixed 500; for example, 250000 bytes gives 500.
        // The counter is then reset, and this chunk's bytes are not added to it.
        if (currentTimeMillis - scheduler.currentPeriodStartTime > 500) {
            long speed = pendingBytes / 500;
            scheduler.currentPeriodStartTime = System.currentTimeMillis();
            scheduler.currentPeriodDownloadByBytes = 0L;
            executor.execute(new FileSizeSpeedRunnable(scheduler, speed, 1));
            return;
        }
        // Between speed reports, chunk sizes build up here.
        scheduler.currentPeriodDownloadByBytes += bytes;
    }
}
