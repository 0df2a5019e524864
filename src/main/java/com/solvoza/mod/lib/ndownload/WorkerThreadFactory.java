/*
 * Thread factory that gives every worker thread the same fixed name, which makes download threads
 * easy to pick out in logs.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable);
        t.setName("LG_D_WORKER_THREAD");
        return t;
    }
}
