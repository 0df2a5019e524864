/*
 * Sends a download failure to the task's handler: run wraps the stored error code and exception in
 * a TaskError and posts it, keyed by the request's uniqueId, as message type 0 on the task's
 * messenger.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import app.download.task.DownloadHandler;
import app.download.task.TaskError;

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
        Handler handler = (DownloadHandler) downloadTask.messenger;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        // TaskError goes in with putSerializable, so the receiver reads it back under the "error"
        // key.
        bundle.putSerializable("error", new TaskError(this.errorCode, this.exception));
        handler.sendMessage(DownloadHandler.createMessage(0, bundle));
    }
}
