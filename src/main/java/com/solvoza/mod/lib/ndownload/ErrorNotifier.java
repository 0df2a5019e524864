/*
 * Runnable that passes a block failure from a worker to its scheduler. It adds the worker's thread
 * index and error code 11.
 */
package com.solvoza.mod.lib.ndownload;

public final class ErrorNotifier implements Runnable {
    public final int blockIndex;
    public final int errorCode;
    public final Exception error;
    public final BlockDownloader worker;

    public ErrorNotifier(BlockDownloader downloadWorker, int blockIndex, Exception exc) {
        this.worker = downloadWorker;
        this.blockIndex = blockIndex;
        // The code is always 11, because no constructor takes another value.
        this.errorCode = 11;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BlockDownloader worker = this.worker;
        DownloadTask scheduler = worker.listener;
        scheduler.onBlockError(worker.threadIndex, this.blockIndex, this.errorCode, this.error);
    }
}
