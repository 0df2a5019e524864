/*
 * Holds a task, a payload and an action, but when run it only reads the request's uniqueId in
 * either branch and sends nothing.
 */
package com.solvoza.mod.lib.ndownload;

import java.net.HttpURLConnection;

public final class NoOpRunnable implements Runnable {
    public final int action;
    public final Object payload;
    public final DownloadTask task;

    /**
     * The HttpURLConnection argument is accepted but not stored; only task, payload and action are
     * kept.
     */
    public NoOpRunnable(DownloadTask downloadTask, HttpURLConnection httpURLConnection, Object payload, int action) {
        this.action = action;
        this.task = downloadTask;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Both actions only read the task's id; no message is sent
        DownloadTask downloadTask = this.task;
        switch (this.action) {
            case (byte) 0: {
                String uniqueId = downloadTask.request.uniqueId;
                return;
            }
            default: {
                String uniqueId = downloadTask.request.uniqueId;
                return;
            }
        }
    }
}
