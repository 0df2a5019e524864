package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import event.DownloadEventHandler;
import event.DownloadException;

/**
 * Reports a task error to the event handler as message type 0.
 */
public final class ErrorNotifyRunnable implements Runnable {
    public final int errorCode;
    public final Exception exception;
    public final DownloadTask task;

    public ErrorNotifyRunnable(DownloadTask downloadTask, int errorCode, Exception exception) {
        this.task = downloadTask;
        this.errorCode = errorCode;
        this.exception = exception;
    }

    @Override
    public final void run() {
        DownloadTask downloadTask = this.task;
        String uniqueId = downloadTask.request.uniqueId;
        Handler handler = (DownloadEventHandler) downloadTask.messenger;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        // The code and cause are wrapped in a DownloadException so they can go into the Bundle as
        // one Serializable.
        bundle.putSerializable("error", new DownloadException(this.errorCode, this.exception));
        handler.sendMessage(DownloadEventHandler.createMessage(0, bundle));
    }
}
