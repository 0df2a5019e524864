/*
 * Reports either a download's total file size or its current speed to the task's handler, in a
 * Bundle keyed by the request's uniqueId. The action given at construction picks which: 0 sends
 * value as "fileSize" in message type 4, and any other action sends it as "speed" in message type
 * 3.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import app.download.task.DownloadHandler;

public final class FileSizeSpeedRunnable implements Runnable {
    public final int action;
    public final DownloadTask task;
    public final long value;

    public FileSizeSpeedRunnable(DownloadTask downloadTask, long value, int action) {
        this.action = action;
        this.task = downloadTask;
        this.value = value;
    }

    @Override
    public final void run() {
        int action = this.action;
        long value = this.value;
        DownloadTask downloadTask = this.task;
        switch (action) {
            case (byte) 0: {
                String uniqueId = downloadTask.request.uniqueId;
                Handler handler = (DownloadHandler) downloadTask.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putLong("fileSize", value);
                handler.sendMessage(DownloadHandler.createMessage(4, bundle));
                return;
            }
            default: {
                String uniqueId = downloadTask.request.uniqueId;
                // Speed arrives as a long and is widened to float here, so 1500 becomes 1500.0f,
                // while very large values lose low-order precision.
                float speed = (float) value;
                Handler handler = (DownloadHandler) downloadTask.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putFloat("speed", speed);
                handler.sendMessage(DownloadHandler.createMessage(3, bundle));
                return;
            }
        }
    }
}
