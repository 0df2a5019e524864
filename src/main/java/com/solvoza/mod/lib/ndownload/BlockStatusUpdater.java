/*
 * Runnable that records a block's new state for one worker thread in the scheduler. It marks and
 * saves completed blocks, then asks the scheduler to dispatch again.
 */
package com.solvoza.mod.lib.ndownload;

import app.download.DownloadState;
import util.ProgressFormatter;

import java.util.Arrays;

public final class BlockStatusUpdater implements Runnable {
    public final int blockIndex;
    public final DownloadState status;
    public final DownloadWorker worker;

    public BlockStatusUpdater(DownloadWorker downloadWorker, int blockIndex, DownloadState downloadState) {
        this.worker = downloadWorker;
        this.blockIndex = blockIndex;
        this.status = downloadState;
    }

    @Override
    public final void run() {
        DownloadWorker worker = this.worker;
        int threadIndex = worker.threadIndex;
        int blockIndex = this.blockIndex;
        DownloadState downloadState = this.status;
        ProgressFormatter.w(worker.tag, "thread " + threadIndex + " block " + blockIndex + " status changed to " + downloadState);
        DownloadScheduler scheduler = worker.scheduler;
        // Statuses are indexed by thread, not by block, so the slot shows whatever block that
        // thread reported last.
        scheduler.blockStatuses[threadIndex] = downloadState;
        if (downloadState == DownloadState.COMPLETED) {
            DownloadEntry downloadEntry = scheduler.entry;
            downloadEntry.blockCompletions.put(blockIndex, true);
            // If saving fails, the run stops before rebalancing, logging or dispatching.
            if (!scheduler.persist(downloadEntry)) {
                return;
            }
            // Rebalancing only happens when there is more than one worker.
            if (scheduler.workers.length > 1) {
                scheduler.rebalance();
            }
        }
        ProgressFormatter.w(scheduler.tag, Arrays.toString(scheduler.blockStatuses));
        // Runs for every status change, not only completion, and passes null.
        scheduler.dispatch(null);
    }
}
