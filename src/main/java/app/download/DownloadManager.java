package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import callback.DownloadCallback;
import callback.DownloadException;
import callback.MessageHandler;
import callback.StorageFullException;
import download.click.DismissDialogClickListener;
import download.click.DownloadClickHandler;
import dialog.MessageDialog;
import json.JsonStreamReader;
import stats.StatsReporter;
import status.DownloadStatus;
import task.DownloadTask;
import unzip.UnzipCallback;
import unzip.UnzipHandlerThread;
import unzip.UnzipQueue;
import unzip.UnzipTask;
import util.DownloadUtils;
import zip.FileUnzipper;

import com.aliyun.sls.android.producer.Log;
import com.solvoza.mod.download.data.DownloadManifest;
import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.kernel.gson.a_2;
import com.solvoza.mod.kernel.gson.internal.f_2;
import com.solvoza.mod.kernel.gson.j_2;
import com.solvoza.mod.lib.ndownload.ContentLengthRunnable;
import com.solvoza.mod.lib.ndownload.DownloadDatabase;
import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadRequest;
import com.solvoza.mod.lib.ndownload.DownloadWorker;
import com.solvoza.mod.lib.ndownload.StatusUpdateRunnable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadManager implements DownloadCallback, UnzipCallback {

    public final MessageHandler handler = new MessageHandler(this);

    public final Context context;

    public DownloadListener listener;
    public DownloadManifest manifest;

    public List unzipMapping;
    public UnzipQueue unzipper;

    public final HashSet<DownloadTask> tasks = new HashSet<>();

    public long lastUpdate;

    public boolean running;
    public boolean noTasks;

    public int screenWidth;
    public float screenHeight;

    public long totalSize = -1;

    public DownloadManager(Context context) {
        this.context = context;

        // A single shared database is created on first use, and the writable open happens here
        // rather than on the first lookup.
        if (DownloadDatabase.instance == null) {
            DownloadDatabase downloadDatabase = new DownloadDatabase(context);
            DownloadDatabase.instance = downloadDatabase;
            downloadDatabase.helper.getWritableDatabase();
        }

        context.getObbDir();
        context.getFilesDir();
        context.getExternalCacheDir();
        context.getExternalFilesDir(null);
    }

    public final void updateSize() {
        long total = 0L;
        for (DownloadTask task : tasks) {
            total += task.size;
        }
        if (listener != null) {
            // totalSize stays -1 until a listener exists when the size is computed.
            totalSize = total;
            MainActivity activity = (MainActivity) listener;
            DownloadManager manager = activity.manager;
            String sizeText = DownloadUtils.formatProgress(manager.screenWidth, manager.screenHeight, total);
            activity.tvSize.setText(sizeText);
            // 上报开始下载资源包大小日志，单位MB
            StatsReporter statsReporter = activity.reporter;
            // Bytes are converted to whole MB for the report. For example 5,767,168 bytes is 5.5
            // MB, which rounds to 6.
            int sizeM = Math.round(total / 1024.0f / 1024.0f);
            Log log = statsReporter.createLog("online_resource_download_started");
            log.putContent("size", String.valueOf(sizeM));
            statsReporter.report(log);
            int width = activity.manager.screenWidth;
        }
    }

    @Override
    public final void onAllCompleted() {
        if (listener != null) {
            MainActivity activity = (MainActivity) listener;
            // 更新UI
            activity.progressBar.setProgress(0);
            activity.progressBar.setDrawProgressText(false);
            activity.progressGroup.setVisibility(View.GONE);
            activity.tvSize.setVisibility(View.INVISIBLE);
            activity.manager.startUnzipping();
            // 上报下载完成日志
            StatsReporter statsReporter = activity.reporter;
            statsReporter.report(statsReporter.createLog("online_resource_download_completed"));
        }

        // The task set is emptied after completion, so a later start with noTasks still false does
        // nothing in the loop.
        tasks.clear();
    }

    @Override
    public final void onError(Throwable throwable) {
        boolean visible = false;
        // Running is cleared before pause so that start() can be called again from the retry
        // button. pause() returns early when there are no tasks.
        running = false;
        pause();

        if (listener != null) {
            MainActivity activity = (MainActivity) listener;
            // 分析错误的原因
            String tip = "重试";
            String msg;
            DownloadClickHandler mode;
            if (throwable instanceof DownloadException) {
                DownloadException downloadException = (DownloadException) throwable;
                // The exception type is used as an index into f_2._values(). A value of 2 selects
                // the resource check message.
                int codeType = f_2._values()[downloadException.type];
                if (downloadException.error instanceof UnknownHostException) {
                    activity.reporter.logError("网络异常下载错误");

                    // 网络异常
                    mode = new DownloadClickHandler(activity, 1);
                    msg = "网络异常，请检查网络后重试";
                    visible = true;
                } else if (codeType == 2) {
                    activity.reporter.logError("资源校验失败");

                    // 资源校验
                    mode = new DownloadClickHandler(activity, 2);
                    msg = "请前往光环助手下载游戏";
                    tip = "立即跳转";
                } else {
                    activity.reporter.logError("非网络异常下载错误");

                    // 非网络异常
                    mode = new DownloadClickHandler(activity, 3);
                    msg = "下载错误，可点击重试重新下载\n"
                            + "若重试多次仍然出现下载错误，请卸载后前往光环助手重新下载";
                    visible = true;
                }
            } else {
                if (throwable instanceof StorageFullException) {
                    activity.reporter.logError("内存不足");

                    // 内存不足
                    mode = new DownloadClickHandler(activity, 4);
                    msg = "设备可用空间不足，请清理后重试\n"
                            + "可前往“设置”中清理存储空间";
                    tip = "确定";
                } else {
                    activity.reporter.logError("解压失败");

                    // 解压错误
                    mode = new DownloadClickHandler(activity, 5);
                    msg = "解压失败，点击重新尝试解决该问题\n" +
                            "若重试多次仍然失败，请卸载后前往光环助手重新下载";
                }
                // Storage-full and unzip errors both allow a retry. The resource check branch
                // leaves visible false.
                visible = true;
            }
            // 处理弹框
            // 初始化
            if (activity.messageDialog == null) {
                activity.messageDialog = new MessageDialog(activity);
            }
            // 弹窗
            activity.messageDialog.setTitle("温馨提示");
            MessageDialog messageDialog = activity.messageDialog;
            // 视图尚未创建时先保存，待创建后再设置
            TextView messageView = messageDialog.messageView;
            // The dialog views may not exist yet. In that case text and listener are stored as
            // pending for the dialog to apply later.
            if (messageView == null) {
                messageDialog.pendingMessage = msg;
            } else {
                messageView.setText(msg);
            }
            TextView buttonView = messageDialog.buttonView;
            if (buttonView == null) {
                messageDialog.pendingButtonText = tip;
            } else {
                buttonView.setText(tip);
            }
            DismissDialogClickListener clickListener = new DismissDialogClickListener(activity, mode, visible);
            View clickView = messageDialog.buttonView;
            if (clickView == null) {
                messageDialog.pendingClickListener = clickListener;
            } else {
                clickView.setOnClickListener(clickListener);
            }
            messageDialog.show();

            // 打印错误信息
            throwable.toString();
            throwable.printStackTrace();
        }
    }

    public final void launchGame() {
        // 在SharedPreferences中标记游戏资源已下载和解压都完毕
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "re_download_prefs",
                Context.MODE_PRIVATE
        ).edit();
        // The flag is written before the activity is started, so it stays set even if the launch
        // throws.
        editor.putBoolean("re_download_and_unzip_all", true);
        editor.apply();

        if (this.listener != null) {
            MainActivity activity = (MainActivity) listener;
            try {
                Intent intent = new Intent();
                intent.setClassName(activity, activity.manager.manifest.getClassName());
                activity.startActivity(intent);
                activity.reporter.report(activity.reporter.createLog("game_launch"));
                activity.manager.manifest.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
                activity.manager.manifest.getClassName();
            }
            // The activity finishes whether or not the launch succeeded.
            activity.finish();
        }
    }

    public final void start() {
        if (running) {
            return;
        }
        running = true;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "re_download_prefs",
                Context.MODE_PRIVATE
        );
        // This flag is set only by launchGame. Once it is set, later starts skip downloading and
        // unzipping entirely.
        boolean alreadyRepair = sharedPreferences.getBoolean("re_download_and_unzip_all", false);
        if (alreadyRepair) {
            // 直接启动游戏
            launchGame();
            return;
        }

        // The size is only reported once every task has a known size. Any task still at -1 means
        // its length has not been fetched yet.
        boolean allReady = true;
        if (!noTasks) {
            for (DownloadTask task : tasks) {
                // The loop keeps going after a -1 size, because every task still has to be
                // started.
                if (task.size == -1) {
                    allReady = false;
                }
                DownloadWorker worker = task.worker;
                DownloadUtils.logDebug(worker.request, "method start has been called");
                // The per-start counters and part progress are reset before status changes, so a
                // restart after pause counts from zero again.
                worker.finishedCount = 0;
                worker.stopped = false;
                Integer[] partProgress = worker.partProgress;
                if (partProgress != null) {
                    Arrays.fill(partProgress, Integer.valueOf(0));
                }
                // 本地文件不存在但已有下载进度，视为文件损坏
                if (!new File(worker.request.targetDir + worker.request.getFileName()).exists()
                        && worker.entry.currentLength != 0L) {
                    DownloadUtils.logDebug(worker.request, "File is corrupted");
                    worker.postEvent(7, null);
                    continue;
                }
                worker.setStatus(DownloadStatus.DOWNLOADING);
                DownloadStatus status = worker.status;
                worker.executor.execute(new StatusUpdateRunnable(worker, status));
                // A zero content length means the size is not known yet. It is fetched on the
                // request's executor, so download() is not called here for that task.
                if (worker.entry.contentLength == 0L) {
                    // 文件大小未知，交给请求的线程池处理
                    DownloadRequest request = worker.request;
                    request.executor.execute(new ContentLengthRunnable(request, worker));
                    continue;
                }
                worker.download();
            }

            if (listener != null) {
                // 更新下载开始等待的显示
                MainActivity activity = (MainActivity) listener;
                activity.tvState.setText("首次启动需下载资源包，请耐心等待");
                activity.tvSize.setText("0.00KB/s (0MB / 0MB)");
            }

            if (allReady) {
                updateSize();
            }
        } else {
            // With no tasks, start goes straight to the completion path, which unzips or launches.
            onAllCompleted();
        }
    }

    /**
     * Workers are only flagged as paused. Their executors are left running.
     */
    public final void pause() {
        if (tasks.isEmpty()) {
            return;
        }
        for (DownloadTask task : tasks) {
            task.worker.setPaused(true);
        }
        running = false;
    }

    public final void loadManifest() {
        if (manifest == null) {
            // 加载下载部分的配置
            try (
                    InputStream is = context.getAssets().open("ml_assets/download/" + "download_config.json")
            ) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                // The buffer size comes from available(), and only one read call fills it.
                byte[] buffer = new byte[bufferedInputStream.available()];
                bufferedInputStream.read(buffer, 0, buffer.length);

                String codeKey = "milu_download_" + context.getPackageName();
                byte[] key = codeKey.getBytes();
                byte[] newBuffer = new byte[buffer.length];
                for (int i = 0; i < buffer.length; i++) {
                    // Each config byte is XORed with the key byte at the same position modulo key
                    // length, so with a 30-byte key, byte 30 uses key[0] again. The key depends on
                    // the package name, so the asset only decodes under the matching package.
                    newBuffer[i] = (byte)(buffer[i] ^ key[i % key.length]);
                }

                String body = new String(newBuffer, StandardCharsets.UTF_8);
                // If reading the asset failed, manifest stays null and the loop below will not get
                // past it.
                this.manifest = (DownloadManifest) new j_2().b(body);
            } catch (IOException e) {
                onError(e);
            }
        }

        if (this.unzipMapping == null) {
            // 加载已解压文件列表
            File compressFile = new File(context.getFilesDir(), "re_unzip_mapping.json");
            if (!compressFile.exists()) {
                this.unzipMapping = new ArrayList<>();
            } else {
                try (
                        InputStream inputStream = new FileInputStream(compressFile)
                ) {
                    JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(new BufferedInputStream(inputStream)));
                    this.unzipMapping = (List) new j_2().d(reader, new StringListBase().b);
                } catch (IOException e) {
                    onError(e);
                }
            }
        }


        if (unzipper == null) {
            unzipper = new UnzipQueue();
            unzipper.callback = this;
        }

        // Tasks are rebuilt from the manifest every time this runs. loadManifest must run before
        // start().
        tasks.clear();
        for (DownloadManifest.DownloadData data : manifest.getZipList()) {
            String targetFileName = data.getTargetFileName();
            // A trailing slash is ensured, so "/data/x" becomes "/data/x/". The worker joins
            // targetDir and the file name by plain concatenation.
            if (!targetFileName.endsWith("/")) {
                targetFileName += "/";
            }
            String downloadUrl = data.getDownloadUrl();
            Uri uri = Uri.parse(downloadUrl);
            String fileName = uri.getLastPathSegment();
            if (fileName != null && !fileName.isEmpty()) {
                // Only the part before the first dot is kept, so "res.part1.zip" becomes "res". A
                // URL with no last segment falls back to a key made from the whole URL.
                fileName = fileName.split("\\.")[0];
            } else {
                fileName = DownloadUtils.toKey(downloadUrl);
            }
            File targetFile = new File(targetFileName, fileName);

            // 已经解压，跳过后面的处理逻辑
            if (unzipMapping.contains(targetFile.getAbsolutePath())) {
                continue;
            }

            String key = DownloadUtils.toKey(fileName);
            DownloadEntry entry = DownloadDatabase.instance.find(key);

            // 没有下载记录但文件已存在，直接加入解压队列
            if (entry == null && targetFile.exists()) {
                unzipper.tasks.add(new UnzipTask(new FileUnzipper(targetFile), targetFileName));
                continue;
            }

            // A throwaway task with the same key probes for duplicates. This assumes DownloadTask
            // equality goes by key, so two manifest entries that give the same file name make only
            // one task.
            if (tasks.contains(new DownloadTask(key, null))) {
                continue;
            }
            ExecutorService executor = Executors.newFixedThreadPool(2);
            DownloadTask downloadTask = new DownloadTask(key,
                    new DownloadWorker(
                            new DownloadRequest(
                                    data.getDownloadUrl(), fileName, targetFileName, key,
                                    new a_2(3), handler,
                                    2, executor
                            )
                    )
            );
            if (entry != null) {
                downloadTask.size = entry.contentLength;
            }

            tasks.add(downloadTask);
        }

        // noTasks is only ever set to true here, never cleared.
        if (tasks.isEmpty()) {
            noTasks = true;
        }
    }

    public final void startUnzipping() {
        // With nothing left to unzip, the game is launched directly.
        if (this.unzipper.tasks.isEmpty()) {
            launchGame();
            return;
        }
        UnzipQueue queue = this.unzipper;
        // The running flag makes repeated calls start only one unzip thread.
        if (!queue.running) {
            queue.running = true;
            // 解除旧线程的回调，避免重复通知
            UnzipHandlerThread oldThread = queue.thread;
            // Detaching the old thread's callback keeps a previous unzip run from reporting into
            // this manager a second time.
            if (oldThread != null) {
                oldThread.handler.callback = null;
            }
            UnzipHandlerThread thread = queue.thread = new UnzipHandlerThread(queue);
            UnzipCallback unzipCallback = queue.callback;
            MessageHandler threadHandler = thread.handler;
            threadHandler.callback = unzipCallback;
            // Message 5 is queued on the new thread's handler before any archive is set up.
            threadHandler.sendMessage(MessageHandler.create(5, null));
            try {
                for (UnzipTask unzipTask : queue.tasks) {
                    FileUnzipper fileUnzipper = unzipTask.unzipper;
                    fileUnzipper.async = true;
                    String password = unzipTask.password;
                    String targetDir = unzipTask.targetDir;
                    if (TextUtils.isEmpty(password)) {
                        fileUnzipper.unzip(targetDir);
                        continue;
                    }
                    fileUnzipper.unzipWithPassword(password, targetDir, unzipTask.charset);
                }
                // The thread only starts after every unzipper is configured. Any failure while
                // configuring ends the run through finish with the error.
                queue.thread.start();
            } catch (Throwable e) {
                queue.thread.finish(null, e);
            }
        }
    }
}
