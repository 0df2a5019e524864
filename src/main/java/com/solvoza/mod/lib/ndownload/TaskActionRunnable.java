/*
 * Runs one of three task actions chosen by the constructor's action code. Action 0 schedules block
 * downloads. With range support, it fills each idle thread slot with the first block that is
 * neither completed nor claimed, resuming from that block's downloaded offset. Without range
 * support, it runs one BlockDownloader over the whole content and first wipes any partial file.
 * Action 2 posts the elapsed time as message type 1, and any other action posts the thread count
 * as message type 6. The block arrays on DownloadTask are created lazily here; all of them are
 * indexed by thread slot except blockInUse, which is indexed by block.
 */
package com.solvoza.mod.lib.ndownload;

import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import app.download.task.DownloadHandler;
import common.AppLogger;
import app.download.DownloadState;

public final class TaskActionRunnable implements Runnable {
    public final int action;
    public final DownloadTask task;

    public TaskActionRunnable(DownloadTask downloadTask, int action) {
        this.action = action;
        this.task = downloadTask;
    }

    @Override
    public final void run() {
        int action = this.action;
        DownloadTask downloadTask = this.task;
        switch (action) {
            case (byte) 0: {
                DownloadEntry downloadEntry = downloadTask.entry;
                DownloadRequest request = downloadTask.request;
                if (downloadEntry.isRangeSupported) {
                    int threadCount = downloadTask.threadCount;
                    BlockDownloader[] blockDownloaders = downloadTask.blockDownloaders;
                    // The per-slot arrays are sized by threadCount and blockInUse by blockCount.
                    // They are allocated only when blockDownloaders is missing or empty, so
                    // existing statuses survive repeated runs.
                    if (blockDownloaders == null || blockDownloaders.length == 0) {
                        downloadTask.blockDownloaders = new BlockDownloader[threadCount];
                        downloadTask.blockStatuses = new DownloadState[threadCount];
                        downloadTask.blockErrorCounts = new Integer[threadCount];
                        downloadTask.blockInUse = new Boolean[downloadTask.blockCount];
                    }
                    // A slot is refilled only if it is neither QUEUED nor DOWNLOADING. A null
                    // status in a freshly allocated array counts as idle, as does COMPLETED or any
                    // other state.
                    for (int position = 0; position < threadCount; position++) {
                        DownloadState positionStatus = downloadTask.blockStatuses[position];
                        if (positionStatus != DownloadState.DOWNLOADING && positionStatus != DownloadState.QUEUED) {
                            // Find the first block that is neither completed nor in use
                            DownloadPair<Integer, DownloadPair<Long, Long>> freeBlock = null;
                            int blockIndex = 0;
                            // The scan records a block as completed when its downloaded length
                            // equals blockLength. For example, a block with 1048576 of 1048576
                            // bytes done is marked true in blockCompletions and is never handed
                            // out.
                            while (blockIndex < downloadTask.blockInUse.length) {
                                Boolean completed = downloadEntry.blockCompletions.get(blockIndex);
                                Long downloadedLength = downloadEntry.blockDownloadedRanges.get(blockIndex);
                                if (completed == null || !completed.booleanValue()) {
                                    if (downloadedLength != null && downloadedLength.longValue() == downloadEntry.blockLength) {
                                        downloadEntry.blockCompletions.put(blockIndex, Boolean.TRUE);
                                    } else {
                                        // Null in blockInUse means the block was never claimed, so
                                        // it is treated like false.
                                        Boolean inUse = downloadTask.blockInUse[blockIndex];
                                        if (inUse == null || !inUse.booleanValue()) {
                                            freeBlock = new DownloadPair<>(blockIndex, downloadEntry.blockRanges.get(blockIndex));
                                            break;
                                        }
                                    }
                                }
                                blockIndex++;
                            }
                            // When no free block remains, this slot is set to COMPLETED and the
                            // whole method returns, so later slots in the loop are not examined.
                            if (freeBlock == null) {
                                downloadTask.blockStatuses[position] = DownloadState.COMPLETED;
                                AppLogger.w(request, "no more available block to download.");
                                return;
                            }
                            int freeIndex = freeBlock.first;
                            DownloadPair<Long, Long> range = freeBlock.second;
                            Long downloadedOffset = downloadEntry.blockDownloadedRanges.get(freeIndex);
                            if (downloadedOffset == null) {
                                downloadedOffset = Long.valueOf(0);
                            }
                            // Resuming adds the bytes already fetched to the range start. A block
                            // ranged 2000 to 3999 with 500 bytes done restarts at 2500 and still
                            // ends at 3999.
                            long startOffset = range.first + downloadedOffset;
                            long endOffset = range.second;
                            // The block is claimed in blockInUse before its downloader is
                            // submitted, so the scan for the next slot skips it.
                            if (startOffset < endOffset) {
                                downloadTask.blockInUse[freeIndex] = Boolean.TRUE;
                                downloadTask.blockDownloaders[position] = new BlockDownloader(downloadTask.request, position, freeIndex, startOffset, endOffset, downloadTask.executor, downloadTask);
                                request.downloadExecutor.execute(downloadTask.blockDownloaders[position]);
                                downloadTask.blockStatuses[position] = DownloadState.QUEUED;
                            } else {
                                // When the start has reached the end, nothing is left to fetch, so
                                // the slot is marked COMPLETED without claiming the block.
                                downloadTask.blockStatuses[position] = DownloadState.COMPLETED;
                                AppLogger.w(request, "position " + position + " startOffset is larger than endOffset");
                            }
                        }
                    }
                } else {
                    // Single-stream mode uses one-element arrays, allocated when blockDownloaders
                    // is null or blockStatuses is empty.
                    if (downloadTask.blockDownloaders == null || downloadTask.blockStatuses.length == 0) {
                        downloadTask.blockDownloaders = new BlockDownloader[1];
                        downloadTask.blockStatuses = new DownloadState[1];
                        downloadTask.blockErrorCounts = new Integer[1];
                        downloadTask.blockInUse = new Boolean[1];
                    }
                    // A slot that is queued, running or finished is left alone, so repeated runs
                    // never start a second stream.
                    if (downloadTask.blockStatuses[0] == DownloadState.QUEUED || downloadTask.blockStatuses[0] == DownloadState.DOWNLOADING || downloadTask.blockStatuses[0] == DownloadState.COMPLETED) {
                        return;
                    }
                    if (downloadEntry.currentLength != 0) {
                        // Without range support the download restarts from the beginning
                        downloadEntry.reset();
                        new File(request.saveDir + request.getFileName()).delete();
                        // If saving the reset entry fails, no downloader is started.
                        if (!downloadTask.saveEntry(downloadEntry)) {
                            return;
                        }
                    }
                    // The single downloader covers offsets 0 to contentLength as block 0 in slot
                    // 0, and its error count starts at 0.
                    downloadTask.blockDownloaders[0] = new BlockDownloader(downloadTask.request, 0, 0, 0, downloadEntry.contentLength, downloadTask.executor, downloadTask);
                    downloadTask.blockStatuses[0] = DownloadState.QUEUED;
                    downloadTask.blockErrorCounts[0] = Integer.valueOf(0);
                    request.downloadExecutor.execute(downloadTask.blockDownloaders[0]);
                }
                return;
            }
            case (byte) 2: {
                String uniqueId = downloadTask.request.uniqueId;
                long elapsedTime = downloadTask.entry.downloadElapsedTime;
                // messenger is cast to DownloadHandler, so any other HandlerCallback type fails
                // here with a ClassCastException.
                Handler handler = (DownloadHandler) downloadTask.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putLong("elapsedTime", elapsedTime);
                handler.sendMessage(DownloadHandler.createMessage(1, bundle));
                return;
            }
            default: {
                String uniqueId = downloadTask.request.uniqueId;
                // actualThreadSize reports threadCount as it is held on the task when run
                // executes.
                int threadCount = downloadTask.threadCount;
                Handler handler = (DownloadHandler) downloadTask.messenger;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putInt("actualThreadSize", threadCount);
                handler.sendMessage(DownloadHandler.createMessage(6, bundle));
                return;
            }
        }
    }
}
