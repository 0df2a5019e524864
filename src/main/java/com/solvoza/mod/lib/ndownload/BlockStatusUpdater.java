/*
 * Runnable that records a block's new state for one worker thread in the scheduler. It marks and
 * saves completed blocks, then asks the scheduler to dispatch again.
 */
package com.solvoza.mod.lib.ndownload;

import app.download.DownloadState;
import common.AppLogger;

import java.util.Arrays;

public final class BlockStatusUpdater implements Runnable {
    public final int blockIndex;
    public final DownloadState status;
    public final BlockDownloader worker;

    public BlockStatusUpdater(BlockDownloader downloadWorker, int blockIndex, DownloadState downloadState) {
        this.worker = downloadWorker;
        this.blockIndex = blockIndex;
        this.status = downloadState;
    }

    @Override
    public final void run() {
        BlockDownloader worker = this.worker;
        int threadIndex = worker.threadIndex;
        int blockIndex = this.blockIndex;
        DownloadState downloadState = this.status;
        AppLogger.w(worker.request, "thread " + threadIndex + " block " + blockIndex + " status changed to " + downloadState);
        DownloadTask scheduler = worker.listener;
        // Statuses are indexed by thread, not by block, so the slot shows whatever block that
        // thread reported last.
        scheduler.blockStatuses[threadIndex] = downloadState;
        if (downloadState == DownloadState.COMPLETED) {
            DownloadEntry downloadEntry = scheduler.entry;
            downloadEntry.blockCompletions.put(blockIndex, true);
            // If saving fails, the run stops before rebalancing, logging or dispatching.
            if (!scheduler.saveEntry(downloadEntry)) {
                return;
            }
            // Rebalancing only happens when there is more than one worker.
            if (scheduler.blockDownloaders.length > 1) {
                scheduler.refreshProgress(true);
            }
        }
        AppLogger.w(scheduler.request, Arrays.toString(scheduler.blockStatuses));
        // Runs for every status change, not only completion, and passes null.
        scheduler.updateStatus(null);
    }
}
