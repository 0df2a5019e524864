/*
 * Shared single-thread executor, so submitted tasks run one at a time in submission order.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 下载线程池的提供类
public abstract class DownloadExecutors {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory());
}
