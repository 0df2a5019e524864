package com.solvoza.mod.lib.ndownload;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import com.google.gson.Gson;

import app.download.DownloadState;
import callback.HandlerCallback;
import common.AppLogger;

/**
 * Per-download state: block layout, per-slot downloaders and statuses, retry counters and
 * elapsed-time tracking.
 */
public final class DownloadTask {
    public int blockCount;
    /**
     * Default block size is 50 MiB, used to choose the block count; it is overwritten once the
     * content length is known.
     */
    public long blockSize = 52428800;
    public Boolean[] blockInUse;
    public BlockDownloader[] blockDownloaders;
    public Integer[] blockErrorCounts;
    public DownloadState[] blockStatuses;
    /**
     * volatile because timer threads and executor threads check it.
     */
    public volatile boolean destroyed = false;
    public DownloadEntry entry;
    public final ExecutorService executor;
    public int errorRetryCount = 0;
    public long lastUpdateTime = 0;
    public long lastPeriodEnd;
    public final HandlerCallback messenger;
    public boolean pausedByUser = false;
    public volatile DownloadState status = DownloadState.UNKNOWN;
    public int retryCount = 0;
    public Timer retryTimer = null;
    public final DownloadRequest request;
    public volatile boolean pendingUpdate = false;
    public long currentPeriodDownloadByBytes;
    public long currentPeriodDownloadTime;
    public long currentPeriodStartTime;
    public final int threadCount;

    /**
     * Initializes a new DownloadTask for the given DownloadRequest. Sets up the download entry,
     * determines block count and thread count, and configures the message handler.
     *
     * @param request The download request containing URL, storage path, and configuration
     */
    public DownloadTask(DownloadRequest request) {
        this.request = request;
        // Notifications and completion steps run on this shared pool.
        this.executor = DownloadExecutors.executor;
        this.messenger = request.messenger;

        // Retrieve existing download entry from database or create new one
        DownloadEntry entry = DownloadEntryDao.instance.queryEntry(request.uniqueId);
        this.entry = entry;

        if (entry == null) {
            // Create new entry with unique ID and download URL
            this.entry = DownloadEntry.obtain(request.uniqueId, request.getUrl());
        } else {
            // Update request URL from existing entry
            request.url = entry.url;
        }

        // Extract block configuration from entry
        this.blockCount = this.entry.blockCount;

        // Determine thread count: prefer entry's configured size, fall back to request's setting
        int threadCount = this.entry.downloadThreadSize;
        // A thread count stored by an earlier connection wins, so a resumed task keeps the
        // block-to-thread layout it was split with.
        this.threadCount = threadCount <= 0 ? request.threadSize : threadCount;
    }

    /**
     * Starts the next blocks if a start is pending and a delay, which grows with the
     * blocks' error counts, has passed since the last start.
     */
    public final void refreshProgress(boolean markPending) {
        // Skip updates if download is paused
        if (!isPaused()) {
            if (pendingUpdate) {
                // Throttle: wait (sum of block error counts * 500 / 3) ms since the last start
                long elapsed = System.currentTimeMillis() - lastUpdateTime;
                Integer[] errorCounts = blockErrorCounts;
                // blockErrorCounts must already be allocated; the first block start creates it.
                int length = errorCounts.length;
                int i = 0;
                int sum = 0;
                while (i < length) {
                    int total;
                    Integer count = errorCounts[i];
                    if (count != null) {
                        total = count.intValue() + sum;
                    } else {
                        total = sum;
                    }
                    i++;
                    sum = total;
                }
                // Backoff example: error counts 1, 2 and 3 sum to 6, so the wait is 6 * 500 / 3 =
                // 1000 ms; with no errors, any elapsed time over 0 is enough.
                if (elapsed > ((long) (sum * 500)) / 3) {
                    lastUpdateTime = System.currentTimeMillis();
                    pendingUpdate = false;
                    startNextBlocks();
                } else {
                    // While throttled, markPending is ignored, but pendingUpdate stays set, so a
                    // later call can start the blocks.
                    return;
                }
            }
            // Mark a start of the next blocks as pending if requested
            if (markPending) {
                // Only sets a flag; a later call that clears the throttle performs the start.
                pendingUpdate = true;
            }
        }
    }

    /**
     * Dispatches an ErrorNotifyRunnable to the executor to notify the main thread
     * of an error that occurred during the download process.
     */
    public final void notifyError(int errorCode, Exception exception) {
        ErrorNotifyRunnable errorNotifyRunnable = new ErrorNotifyRunnable(this, errorCode, exception);
        this.executor.execute(errorNotifyRunnable);
    }

    /**
     * Updates the task status based on the combination of block statuses.
     * Aggregates the status of all download blocks to determine the overall task status,
     * notifies the main thread of status changes, and triggers completion handling.
     */
    public final void updateStatus(DownloadState downloadStatus) {
        // Early return if the user paused the download
        if (this.pausedByUser) {
            return;
        }

        boolean isAllDownloadComplete = false;

        if (downloadStatus != null) {
            // If explicit status provided, check if it's completed
            isAllDownloadComplete = downloadStatus == DownloadState.COMPLETED;

        } else {
            // Aggregate status across all blocks
            int i = 0;
            // length counts downloader slots; all slots must be paused for the aggregate to be
            // PAUSED.
            int length = blockDownloaders.length;
            DownloadState[] statuses = blockStatuses;
            int statusCount = statuses.length;
            int downloadingCount = 0;
            int pausedCount = 0;
            while (i < statusCount) {
                DownloadState blockStatus = statuses[i];
                if (blockStatus == DownloadState.DOWNLOADING) {
                    downloadingCount++;
                } else if (blockStatus != DownloadState.COMPLETED) {
                    if (blockStatus == DownloadState.PAUSED) {
                        pausedCount++;
                    }
                }
                i++;
            }

            if (downloadingCount != 0) {
                // At least one block is downloading
                downloadStatus = DownloadState.DOWNLOADING;
            } else if (pausedCount == length) {
                // All blocks are paused
                downloadStatus = DownloadState.PAUSED;
            } else {
                // Check if all blocks are completed
                int blockIndex = 0;
                isAllDownloadComplete = false;
                // With blockCount 0 the loop never runs, so the task is never judged complete
                // here.
                while (blockIndex < blockCount) {
                    Boolean completed = entry.blockCompletions.get(blockIndex);
                    if (completed == null || !completed.booleanValue()) {
                        break;
                    }
                    blockIndex++;
                    if (blockIndex == blockCount) {
                        isAllDownloadComplete = true;
                    }
                }

                if (isAllDownloadComplete) {
                    downloadStatus = DownloadState.COMPLETED;
                } else {
                    // Mixed, non-complete states keep the current status, so no change event
                    // fires.
                    downloadStatus = this.status;
                }
            }
        }

        // Update status if it has changed
        if (downloadStatus != this.status) {
            changeStatus(downloadStatus);
            {
                StatusChangedRunnable statusChangedRunnable = new StatusChangedRunnable(this, downloadStatus);
                ExecutorService executorService = this.executor;
                executorService.execute(statusChangedRunnable);
            }

            // Update time tracking for certain statuses
            if (downloadStatus != DownloadState.CANCELLED && downloadStatus != DownloadState.UNKNOWN) {
                if (downloadStatus == DownloadState.COMPLETED || downloadStatus == DownloadState.PAUSED
                        || downloadStatus == DownloadState.AUTOPAUSED) {
                    // Closing the current period before syncElapsedTime adds it to the total.
                    updateDownloadPeriodEnd(System.currentTimeMillis(), true);
                }

                {
                    // Sync elapsed time; a new period starts if downloading
                    boolean isDownloading = downloadStatus == DownloadState.DOWNLOADING;
                    syncElapsedTime(isDownloading);
                }
            }
        }

        // Handle completion: notify and self-destruct
        if (isAllDownloadComplete) {
            // The elapsed-time report is queued before the entry row is deleted; it reads the
            // in-memory entry.
            executor.execute(new TaskActionRunnable(this, 2));

            // Clean up resources
            DownloadRegistry registry = DownloadRegistryHolder.registry;
            String uniqueId = this.request.uniqueId;

            if (registry.entries.get(uniqueId) != null) {
                registry.entries.remove(uniqueId);
            }

            AppLogger.w(this.request, "self-destructing... see u in the next life :) ");

            DownloadEntryDao database = DownloadEntryDao.instance;
            String[] whereArgs = {this.request.uniqueId};
            // The finished download's row is removed, so a new request with the same id starts
            // over.
            database.dbHelper.getWritableDatabase().delete("tb_download", "id=?", whereArgs);

            // Setting destroyed stops retry timers that are already queued from restarting work.
            this.destroyed = true;
            Timer timer = this.retryTimer;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Checks if all blocks are completed. If not, queues a TaskActionRunnable on the worker
     * executor to start downloading the next blocks. Updates task status to COMPLETED if all
     * blocks are done.
     */
    public final void startNextBlocks() {
        // Check if all blocks are completed
        boolean allCompleted = true;
        int i = 0;
        while (true) {
            // With blockCount 0 this counts as all complete.
            if (i >= blockCount) {
                break;
            }
            Boolean completed = entry.blockCompletions.get(i);
            if (completed == null || !completed) {
                allCompleted = false;
                break;
            }
            i++;
        }

        // If all completed, update status and exit; otherwise, queue block download action
        if (allCompleted) {
            updateStatus(DownloadState.COMPLETED);
        } else {
            // Block assignment runs on the pool, off the caller's thread.
            DownloadExecutors.executor.execute(new TaskActionRunnable(this, 0));
        }
    }

    /**
     * Called when the initial connection to download the file is established.
     */
    public final void onConnectionCompleted(long contentLength, boolean isRangeSupported) {
        DownloadRequest downloadRequest = this.request;
        {
            StringBuilder sb = new StringBuilder();
            sb = sb.append("onConnectionCompleted-> fileSize-> ").append(contentLength).append(" isRangeSupported-> ");
            AppLogger.w(downloadRequest, sb.append(isRangeSupported).toString());
        }
        FileSizeSpeedRunnable fileSizeSpeedRunnable = new FileSizeSpeedRunnable(this, contentLength, 0);
        this.executor.execute(fileSizeSpeedRunnable);

        DownloadEntry downloadEntry = entry;
        downloadEntry.contentLength = contentLength;
        downloadEntry.isRangeSupported = isRangeSupported;

        if (isRangeSupported) {
            // Range supported: divide file into multiple blocks based on size
            int count;
            // Block count: under 50 MiB gives 1; under 100 MiB gives threadCount; under 200 MiB
            // gives 2x; otherwise 4x. Example: 150 MiB with 3 threads gives 6 blocks of 25 MiB.
            if (contentLength < blockSize) {
                count = 1;
            } else {
                count = contentLength < blockSize * 2 ? threadCount : contentLength < blockSize * 4 ? threadCount * 2 : threadCount * 4;
            }
            blockCount = count;
            // Integer division; the remainder goes to the last block, whose end is contentLength.
            blockSize = contentLength / count;
            downloadEntry.downloadThreadSize = threadCount;
        } else {
            // Range not supported: download as single block
            blockCount = 1;
            blockSize = contentLength;
            downloadEntry.downloadThreadSize = 1;
        }

        // Store block configuration in entry
        downloadEntry.blockLength = blockSize;
        downloadEntry.blockCount = blockCount;

        // Calculate byte ranges for each block
        HashMap hashMap = new HashMap();
        for (int i = 0; i < blockCount; i++) {
            // Ranges are inclusive: size 100 gives 0-99, 100-199, while the last block ends at
            // contentLength itself.
            long start = i * blockSize;
            DownloadPair downloadPair = new DownloadPair(Long.valueOf(start), i == blockCount - 1 ? Long.valueOf(contentLength) : Long.valueOf((start + blockSize) - 1));
            hashMap.put(Integer.valueOf(i), downloadPair);
        }
        downloadEntry.blockRanges = hashMap;

        {
            StringBuilder sb2 = new StringBuilder();
            sb2 = sb2.append("onConnectionCompleted-> downloadThreadSize-> ").append(downloadEntry.downloadThreadSize).append(" blockLength-> ").append(blockSize).append(" blockCount-> ");
            AppLogger.w(downloadRequest, sb2.append(blockCount).toString());
            AppLogger.w(downloadRequest, "onConnectionCompleted-> blockRanges-> " + downloadEntry.blockRanges);
        }

        // Persist entry to database
        DownloadEntryDao instance = DownloadEntryDao.instance;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", downloadEntry.id);
        contentValues.put("url", downloadEntry.url);
        contentValues.put("contentLength", Long.valueOf(downloadEntry.contentLength));
        contentValues.put("currentLength", Long.valueOf(downloadEntry.currentLength));
        contentValues.put("threadCount", Integer.valueOf(downloadEntry.downloadThreadSize));
        // Stored inverted: 0 means ranges supported, 1 means not.
        contentValues.put("isSupportRange", Integer.valueOf(downloadEntry.isRangeSupported ? 0 : 1));
        contentValues.put("blockLength", Long.valueOf(downloadEntry.blockLength));
        contentValues.put("blockCount", Integer.valueOf(downloadEntry.blockCount));
        HashMap<Integer, DownloadPair<Long, Long>> blockRanges = downloadEntry.blockRanges;
        Gson gson = instance.gson;
        contentValues.put("blockRanges", gson.toJson(blockRanges));
        contentValues.put("blockDownloadedRanges", gson.toJson(downloadEntry.blockDownloadedRanges));
        contentValues.put("blockCompletions", gson.toJson(downloadEntry.blockCompletions));
        contentValues.put("downloadElapsedTime", Long.valueOf(downloadEntry.downloadElapsedTime));
        contentValues.put("lastDownloadPeriod", downloadEntry.lastDownloadPeriod);
        // insert, not update; a row with the same id may already exist from an earlier run.
        instance.dbHelper.getWritableDatabase().insert("tb_download", null, contentValues);

        // Report the actual thread size
        executor.execute(new TaskActionRunnable(this, 3));
    }

    /**
     * Called when any error happens during the initial connection establishment phase.
     * Decides whether to retry or pause.
     */
    public final void onConnectionError(int errorCode, Exception exception) {
        AppLogger.w(request, "onConnectionError-> ".concat(String.valueOf(errorCode)));
        // Retry on error codes 9 and 10 while under the retry limit
        if ((errorCode == 9 || errorCode == 10) && this.retryCount++ < 5) {
            AppLogger.w(request, "will retry after delay, retry count is " + this.retryCount);
            // Only retry if not destroyed or paused by user
            if (!this.destroyed && !this.pausedByUser) {
                {
                    if (this.retryTimer == null) {
                        this.retryTimer = new Timer();
                    }

                    RetryTimerTask retryTimerTask = new RetryTimerTask(this, 0);
                    this.retryTimer.schedule(retryTimerTask, 2000);
                }
            }
        } else {
            this.pause(false);
            this.retryCount = 0;
            this.notifyError(errorCode, exception);
        }
    }

    /**
     * Called when an error happens during block download.
     */
    public final void onBlockError(int position, int blockIndex, int errorCode, Exception exception) {
        // A slot that was never given an error count starts at 0 before it is incremented.
        if (this.blockErrorCounts[position] == null) {
            this.blockErrorCounts[position] = Integer.valueOf(0);
        }
        // The block is freed so any slot can take it again.
        this.blockInUse[blockIndex] = Boolean.valueOf(false);

        // Error code 2 and three rounds where every slot failed stop retrying and pause the task.
        if (this.isPaused() || errorCode == 2 || this.errorRetryCount >= 3) {
            String message;
            if (!this.isPaused()) {
                this.pause(false);
                this.notifyError(errorCode, exception);
                message = "task is paused, caused by error";
            } else {
                message = "this task is already paused, no need to throw any errors";
            }
            AppLogger.w(this.request, message);
        } else {
            {
                this.blockStatuses[position] = DownloadState.AUTOPAUSED;
                boolean allStopped = true;
                DownloadState[] statuses = this.blockStatuses;
                int length = statuses.length;
                for (int i = 0; i < length; i++) {
                    DownloadState blockStatus = statuses[i];
                    // If any slot is still queued or running, those slots keep going and only this
                    // one is rescheduled.
                    if (blockStatus == DownloadState.DOWNLOADING || blockStatus == DownloadState.QUEUED) {
                        allStopped = false;
                        break;
                    }
                }
                Integer[] errorCounts = this.blockErrorCounts;
                errorCounts[position] = Integer.valueOf(errorCounts[position].intValue() + 1);
                boolean tooManyErrors = this.blockErrorCounts[position].intValue() >= 3;
                if (allStopped) {
                    this.errorRetryCount++;
                    AppLogger.w(this.request, "all threads are in error state, error count is " + this.errorRetryCount
                            + ", about to retry after some delay, stay tuned");
                    // Every slot has failed, so all are restarted together after 2 s and
                    // errorRetryCount grows toward the limit of 3.
                    this.scheduleRetry(2000);
                } else {
                    // A slot with 3 or more errors does not ask for a restart, but a pending one
                    // may still run.
                    this.refreshProgress(!tooManyErrors);
                    AppLogger.w(this.request, "encounter error, checkAndRetryDownloadErrorBlock has been called");
                }
            }
        }
    }

    /** Pauses the download task
     * @param pausedByUser Set to true if the user manually paused the task
     */
    public final void pause(boolean pausedByUser) {
        AppLogger.w(request, "method pause has been called, pause is called by upperLayer -> " + pausedByUser);

        // Forced, so the period end is always written when pausing.
        updateDownloadPeriodEnd(System.currentTimeMillis(), true);
        syncElapsedTime(false);

        if (pausedByUser) {
            this.pausedByUser = true;
        }
        // Status changes before downloaders are flagged, so callbacks from running blocks see the
        // paused state.
        this.changeStatus(pausedByUser ? DownloadState.PAUSED : DownloadState.AUTOPAUSED);

        BlockDownloader[] blockDownloaderArr = this.blockDownloaders;
        {
            if (blockDownloaderArr != null && blockDownloaderArr.length != 0) {
                for (BlockDownloader blockDownloader : blockDownloaderArr) {
                    if (blockDownloader != null) {
                        blockDownloader.paused = true;
                    }
                }

                if (this.blockInUse == null) {
                    AppLogger.w(request, "mBlockInUseArray is null, upper download manager might process the wrong status");
                } else {
                    // Blocks are released so that resuming can hand them out again.
                    Arrays.fill(this.blockInUse, Boolean.valueOf(false));
                }
            }
        }
        // Reports the new status even if it did not change.
        StatusChangedRunnable statusChangedRunnable = new StatusChangedRunnable(this, this.status);
        this.executor.execute(statusChangedRunnable);
    }

    /**
     * Schedules a retry of the download task after a specified delay.
     */
    public final void scheduleRetry(long runTimeMills) {
        // Only retry if not destroyed or paused by user
        if (!destroyed && !pausedByUser) {
            {
                if (retryTimer == null) {
                    retryTimer = new Timer();
                }

                RetryTimerTask retryTimerCommand = new RetryTimerTask(this, 1);
                retryTimer.schedule(retryTimerCommand, runTimeMills);
            }
        }
    }

    /**
     * Adds the last download period to the total elapsed time; starts a new period
     * if requested, otherwise clears it.
     */
    public final void syncElapsedTime(boolean startNewPeriod) {
        DownloadRequest downloadRequest = this.request;
        AppLogger.w(downloadRequest, "sync elapsed time");
        DownloadEntry entry = this.entry;
        long downloadElapsedTime = entry.downloadElapsedTime;
        String lastDownloadPeriod = entry.lastDownloadPeriod;
        // Period is stored as "start,end" in epoch milliseconds; with no period nothing is added
        // and the entry is left unchanged.
        if (lastDownloadPeriod != null) {
            String[] split = lastDownloadPeriod.split(",");
            // A malformed period string throws NumberFormatException or
            // ArrayIndexOutOfBoundsException here.
            long startTime = Long.parseLong(split[0]);
            long endTime = Long.parseLong(split[1]);
            long durationInMills = endTime - startTime;
            downloadElapsedTime += durationInMills;
            {
                StringBuilder sb = new StringBuilder("sync elapsed time, the elapsed time for this period is ");
                AppLogger.w(downloadRequest, sb.append(durationInMills).append("ms").toString());
                AppLogger.w(downloadRequest, "sync elapsed time, the total elapsed time is " + downloadElapsedTime + "ms");
                entry.downloadElapsedTime = downloadElapsedTime;
                if (startNewPeriod) {
                    String startValue = String.valueOf(System.currentTimeMillis());
                    String endValue = String.valueOf(System.currentTimeMillis());
                    // The new period starts and ends now and is extended later by
                    // updateDownloadPeriodEnd.
                    this.updateDownloadPeriod(startValue, endValue);
                } else {
                    entry.lastDownloadPeriod = null;
                }
            }
        }
    }

    /**
     * Checks if the download task is paused.
     */
    public final boolean isPaused() {
        return this.status == DownloadState.PAUSED || this.status == DownloadState.AUTOPAUSED;
    }

    /**
     * Updates the download period (i.e. the last time the task was resumed and paused)
     * Stores the time span in the entry's lastDownloadPeriod field.
     */
    public final void updateDownloadPeriod(String start, String end) {
        AppLogger.w(request, "update download period " + start + ", " + end);
        String period = start + "," + end;
        entry.lastDownloadPeriod = period;
    }

    /**
     * Saves the download entry to the database; on a full or failing disk the task is
     * paused and the error is reported.
     */
    public final boolean saveEntry(DownloadEntry downloadEntry) {
        SQLiteException error;
        int errorCode;
        try {
            DownloadEntryDao.instance.saveEntry(downloadEntry);
            return true;
        } catch (SQLiteFullException e) {
            error = e;
            errorCode = 12;
        } catch (SQLiteDiskIOException e2) {
            error = e2;
            errorCode = 13;
        }

        this.pause(false);
        this.notifyError(errorCode, error);
        return false;
    }

    /**
     * Updates the end time of the current download period.
     */
    public final void updateDownloadPeriodEnd(long now, boolean force) {
        // Skip if not forced and last period end was recent (within 1 second)
        if (!force && lastPeriodEnd != 0 && now - lastPeriodEnd < 1000) {
            return;
        }

        AppLogger.w(request, "update the end of download period to " + now);

        DownloadEntry downloadEntry = entry;
        String lastDownloadPeriod = downloadEntry.lastDownloadPeriod;
        String untilTime;
        String fromTime;
        // First call in this task: any stored period is first added to the total, then a fresh
        // empty period starts now.
        if (lastPeriodEnd == 0) {
            fromTime = lastDownloadPeriod;
            if (fromTime != null) {
                syncElapsedTime(false);
            }
            fromTime = String.valueOf(System.currentTimeMillis());
            untilTime = String.valueOf(System.currentTimeMillis());
        } else {
            if (lastDownloadPeriod != null) {
                // Keeps the period's start and moves its end to now.
                fromTime = lastDownloadPeriod.split(",")[0];
                untilTime = String.valueOf(now);
            } else {
                fromTime = String.valueOf(System.currentTimeMillis());
                untilTime = String.valueOf(System.currentTimeMillis());
            }
        }
        updateDownloadPeriod(fromTime, untilTime);
        lastPeriodEnd = now;
    }

    /**
     * Changes the status of the download task.
     */
    public final void changeStatus(DownloadState downloadStatus) {
        AppLogger.w(request, "task status changed to " + downloadStatus);
        status = downloadStatus;
    }
}
