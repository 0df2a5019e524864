/*
 * Downloads one byte range of a request's file on its own thread and writes it into the shared
 * target file. run() opens a ranged connection, then branches on the response code: a 206 writes
 * at this block's offset, a 200 rewrites the whole file, and other codes are reported as errors.
 * Progress, state and error updates are wrapped in runnables and posted to the shared executor.
 * The paused and failed flags, set during the run or from another thread, decide the final state
 * reported in the finally block.
 */
package com.solvoza.mod.lib.ndownload;

import com.solvoza.mod.kernel.gson.JsonConverter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import app.download.DownloadState;
import common.AppLogger;

// 负责下载块内容实体类
public final class BlockDownloader implements Runnable {
    /**
     * Receives onBlockError calls directly on the download thread, while progress, state and error
     * runnables reach it through the executor.
     */
    public final DownloadTask listener;
    /**
     * Runs every BlockProgressUpdater, BlockStatusUpdater and ErrorNotifier this block creates, so
     * those updates happen off the download thread.
     */
    public final ExecutorService executor;
    public final File targetFile; // 目标文件
    public final JsonConverter connector; // 处理部分下载的封装类
    public final DownloadRequest request;
    public final int threadIndex; // 所属下载线程ID
    public final int blockIndex; // 下载块ID
    public final long rangeStart; // 文件偏移量
    public final long rangeEnd;

    /**
     * Volatile so that a write from another thread is seen at the next chunk and ends the read
     * loop. It is also set here for 4xx and 5xx responses other than 404.
     */
    public volatile boolean paused = false;
    /**
     * Set for a null connection, a 404, an unhandled response code or any exception. The finally
     * block checks it before paused.
     */
    public boolean failed = false;

    /**
     * Last state passed on by notifyState, which uses it to drop repeats of the same state.
     */
    public DownloadState lastState;
    /**
     * Starts at 0, so in the 206 path the first chunk read always triggers a progress update at
     * once.
     */
    public long lastNotifyTime;
    public Exception exception = null;

    public BlockDownloader(final DownloadRequest request, int threadIndex, int blockIndex, long rangeStart, long rangeEnd, ExecutorService executor, DownloadTask listener) {
        this.request = request;
        this.listener = listener;
        this.executor = executor;
        this.threadIndex = threadIndex;
        this.blockIndex = blockIndex;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.connector = new JsonConverter(3);
        // saveDir and the file name are joined with no separator in between, so saveDir must
        // already end with one for the file to land inside it.
        this.targetFile = new File(this.request.saveDir + this.request.getFileName());
    }

    @Override
    public final void run() {
        // If the priority cannot be lowered, the error is printed and the download goes on.
        try {
            Thread.currentThread().setPriority(
                    Thread.MIN_PRIORITY
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        RandomAccessFile raf = null;

        DownloadState status = null;
        String errorMessage = "";

        AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ")" + "  download is started");

        try {
            // Creates the request's extras map if it is absent, so it is non-null once any block
            // has started.
            if (this.request.extras == null) {
                this.request.extras = new HashMap<>();
            }
            // A null connection goes to the final else branch, which marks the block failed and
            // reports error code 11 with no exception.
            connection = connector.openConnection(this.request.getUrl(), this.rangeStart, this.rangeEnd);
            if (connection != null) {
                int code = connection.getResponseCode();
                if (code == 206) { // 206 部分下载
                    // Opening in "rw" mode keeps bytes already written by other blocks and creates
                    // the file if needed. The seek puts this block's bytes at its own offset.
                    raf = new RandomAccessFile(targetFile, "rw");
                    raf.seek(rangeStart);
                    bis = new BufferedInputStream(connection.getInputStream());

                    int length = 0;
                    long num = 0;
                    byte[] b = new byte[4096];

                    while ((length = bis.read(b)) != -1) {
                        // The pause check runs after a read but before the write, so the chunk
                        // just read is neither written nor counted.
                        if (paused) {
                            break;
                        }
                        raf.write(b, 0, length);
                        num += length;
                        // Progress is batched. If three reads of 4096, 4096 and 1000 bytes all
                        // fall within 100 ms of the last update, one update for 9192 bytes is sent
                        // when the 100 ms is passed, and num is then reset.
                        if (System.currentTimeMillis() - lastNotifyTime > 100) {
                            BlockProgressUpdater progressInvoker = new BlockProgressUpdater(this, blockIndex, num);
                            executor.execute(progressInvoker);
                            lastNotifyTime = System.currentTimeMillis();
                            num = 0;
                        }

                        // This runs on every chunk, but notifyState passes DOWNLOADING on only
                        // when the previous state differed.
                        status = DownloadState.DOWNLOADING;
                        notifyState(blockIndex, status);
                    }
                    if (paused) {
                        status = DownloadState.PAUSED;
                        notifyState(blockIndex, status);
                    } else {
                        // Sends the bytes counted since the last timed update, so the per-block
                        // total adds up to everything written.
                        if (num != 0) {
                            BlockProgressUpdater progressInvoker = new BlockProgressUpdater(this, blockIndex, num);
                            executor.execute(progressInvoker);
                        }
                    }
                } else if (code == 200) { // 200 完全下载
                    bis = new BufferedInputStream(connection.getInputStream());
                    // A 200 means the server sent the whole body rather than the range, so the file
                    // is written anew from its first byte. Progress here is reported for every chunk.
                    bos = new BufferedOutputStream(new FileOutputStream(this.request.saveDir + this.request.getFileName(), false));

                    byte[] b = new byte[4096];
                    int len = 0;

                    // Each chunk is reported on its own with its length, with no time batching.
                    while ((len = bis.read(b)) != -1) {
                        if (paused) {
                            status = DownloadState.PAUSED;
                            notifyState(blockIndex, status);
                            break;
                        } else {
                            bos.write(b, 0, len);
                            BlockProgressUpdater progressInvoker = new BlockProgressUpdater(this, blockIndex, len);
                            executor.execute(progressInvoker);
                            status = DownloadState.DOWNLOADING;
                            notifyState(blockIndex, status);
                        }
                    }
                    bos.flush();
                } else if (code == 404) {
                    // A 404 reports error code 2 to the listener directly. The finally block then
                    // also sends AUTOPAUSED and an ErrorNotifier with whatever exception holds.
                    failed = true;
                    AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " not found error");
                    listener.onBlockError(threadIndex, blockIndex, 2, null);
                } else if (400 <= code && code <= 599) { // error
                    // Setting paused while clearing failed makes the finally block report PAUSED
                    // rather than AUTOPAUSED. This happens after onBlockError is called with 15
                    // for a 403 and 11 for other codes.
                    paused = true;
                    failed = false;
                    if (code == 403) {
                        AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " resource forbidden error");
                        DownloadException error = new DownloadException(String.valueOf(code));
                        this.exception = error;
                        listener.onBlockError(threadIndex, blockIndex, 15, error);
                    } else {
                        AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " encounter " + code + " error");
                        DownloadException error = new DownloadException(String.valueOf(code));
                        this.exception = error;
                        listener.onBlockError(threadIndex, blockIndex, 11, error);
                    }
                } else {
                    // Any other code, such as a redirect that was not followed, read nothing.
                    failed = true;
                    this.exception = new DownloadException(String.valueOf(code));
                }
            } else {
                failed = true;
                listener.onBlockError(threadIndex, blockIndex, 11, null);
            }
        } catch (Exception e) {
            // Any exception while connecting, reading or writing marks the block failed. Its
            // localized message is kept for the final log line.
            e.printStackTrace();
            this.exception = e;
            failed = true;
            errorMessage = e.getLocalizedMessage();
        } finally {
            // Streams and the connection are closed before the final state is sent out.
            closeResources(bis, bos, connection, raf);

            // failed is checked before paused, so a block that is both reports AUTOPAUSED. When
            // neither is set the block counts as COMPLETED. Failed covers response codes outside
            // the handled ones, which read nothing.
            if (failed) {
                status = DownloadState.AUTOPAUSED;
                notifyState(blockIndex, status);
                notifyError(blockIndex, exception);
                AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " dispatch error -> " + errorMessage);
            } else if (paused) {
                status = DownloadState.PAUSED;
                notifyState(blockIndex, status);
                AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ")" + " download paused");
            } else {
                status = DownloadState.COMPLETED;
                notifyState(blockIndex, status);
                AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ")" + " download complete");
            }
        }
    }

    /**
     * Each resource is closed in its own try, so one failing close does not skip the others. Null
     * arguments are skipped, so any branch's mix of opened resources can be passed in.
     */
    public final void closeResources(BufferedInputStream bis, BufferedOutputStream bos, HttpURLConnection connection, RandomAccessFile raf) {
        try {
            if (bis != null) bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (bos != null) bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (raf != null) raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.w(request, "thread " + threadIndex + " block " + blockIndex + " close stream");
    }

    /**
     * Posts the error to the executor on every call, with no repeat check, and the exception may
     * be null.
     */
    public final void notifyError(int blockIndex, Exception exception) {
        ErrorNotifier errorInvoker = new ErrorNotifier(this, blockIndex, exception);
        executor.execute(errorInvoker);
    }

    /**
     * Sends a state only when it differs from the last one. In the 200 path a pause sends PAUSED
     * inside the loop, so the PAUSED sent again in the finally block returns early here.
     */
    public final void notifyState(int blockIndex, DownloadState status) {
        if (lastState == status) {
            return;
        }
        lastState = status;
        BlockStatusUpdater stateInvoker = new BlockStatusUpdater(this, blockIndex, status);
        executor.execute(stateInvoker);
    }
}
