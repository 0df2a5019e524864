/*
 * Timer callback that re-attempts work on a download when it fires, but only while the task is
 * DOWNLOADING, not destroyed and not paused by the user. Action 0 resubmits a DownloadWorker to
 * the request's executor if the content length is still 0. Any other action calls startNextBlocks
 * so idle block slots get new work.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.TimerTask;

import app.download.DownloadState;

public final class RetryTimerTask extends TimerTask {
    public final int action;
    public final DownloadTask task;

    public RetryTimerTask(DownloadTask downloadTask, int action) {
        this.action = action;
        this.task = downloadTask;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case (byte) 0:
                // Retry the initial connection while the content length is still unknown
                if (this.task.status != DownloadState.DOWNLOADING) {
                    return;
                }
                // Once contentLength is nonzero, this branch ends without resubmitting the worker.
                if (this.task.entry.contentLength == 0 && !this.task.destroyed) {
                    if (!this.task.pausedByUser) {
                        DownloadTask downloadTask = this.task;
                        downloadTask.request.downloadExecutor.execute(new DownloadWorker(downloadTask.request, downloadTask));
                        return;
                    }
                    return;
                }
                return;
            default:
                // Restart the block downloads
                if (this.task.status != DownloadState.DOWNLOADING) {
                    return;
                }
                // The task's flags are read when the timer fires rather than when it was
                // scheduled, so a pause or destroy in between cancels the retry.
                if (!this.task.destroyed) {
                    if (!this.task.pausedByUser) {
                        this.task.startNextBlocks();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
