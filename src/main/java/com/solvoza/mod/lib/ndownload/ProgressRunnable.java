/*
 * Forwards a download's progress to the task's handler. For action 0, run only reads the uniqueId
 * and posts nothing; any other action posts the stored progress under "progress", with the
 * uniqueId, as message type 2.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import app.download.task.DownloadHandler;

public final class ProgressRunnable implements Runnable {
    public final int action;
    public final float progress;
    public final DownloadTask task;

    /**
     * No range is enforced on progress, so whatever float the caller passes, such as 0.5 or 50, is
     * sent unchanged.
     */
    public ProgressRunnable(DownloadTask downloadTask, float progress, int action) {
        this.action = action;
        this.task = downloadTask;
        this.progress = progress;
    }

    @Override
    public final void run() {
        float progress = this.progress;
        DownloadTask downloadTask = this.task;
        switch (this.action) {
            case (byte) 0: {
                String uniqueId = downloadTask.request.uniqueId;
                return;
            }
            default: {
                String uniqueId = downloadTask.request.uniqueId;
                Handler handler = (DownloadHandler) downloadTask.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putFloat("progress", progress);
                handler.sendMessage(DownloadHandler.createMessage(2, bundle));
                return;
            }
        }
    }
}
