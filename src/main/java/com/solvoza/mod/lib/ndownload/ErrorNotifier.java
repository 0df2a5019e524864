/*
 * Runnable that passes a block failure from a worker to its scheduler. It adds the worker's thread
 * index and error code 11.
 */
package com.solvoza.mod.lib.ndownload;

public final class ErrorNotifier implements Runnable {
    public final int blockIndex;
    public final int errorCode;
    public final Exception error;
    public final DownloadWorker worker;

    public ErrorNotifier(DownloadWorker downloadWorker, int blockIndex, Exception exc) {
        this.worker = downloadWorker;
        this.blockIndex = blockIndex;
        // The code is always 11, because no constructor takes another value.
        this.errorCode = 11;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DownloadWorker worker = this.worker;
        DownloadScheduler scheduler = worker.scheduler;
        scheduler.reportError(worker.threadIndex, this.blockIndex, this.errorCode, this.error);
    }
}
