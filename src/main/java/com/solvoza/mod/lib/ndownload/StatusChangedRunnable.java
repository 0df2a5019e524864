/*
 * Posts a download status change to the task's handler: run sends the request's uniqueId and the
 * stored DownloadState, as its ordinal under "downloadStatus", in message type 5.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import app.download.task.DownloadHandler;
import app.download.DownloadState;

public final class StatusChangedRunnable implements Runnable {
    public final DownloadState status;
    public final DownloadTask task;

    public StatusChangedRunnable(DownloadTask downloadTask, DownloadState downloadStatus) {
        this.task = downloadTask;
        this.status = downloadStatus;
    }

    @Override
    public final void run() {
        DownloadTask downloadTask = this.task;
        String uniqueId = downloadTask.request.uniqueId;
        // A null status throws a NullPointerException here, before anything is sent.
        int ordinal = this.status.ordinal();
        // The handler is taken from the task when run executes, not at construction.
        Handler handler = (DownloadHandler) downloadTask.messenger;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        // The status is sent as its ordinal, so reordering DownloadState constants changes what
        // receivers decode.
        bundle.putInt("downloadStatus", ordinal);
        handler.sendMessage(DownloadHandler.createMessage(5, bundle));
    }
}
