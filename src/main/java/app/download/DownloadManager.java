/*
 * Runs a download-then-unzip flow for game resources and drives MainActivity's screen along the
 * way. loadManifest decodes an XOR-masked JSON config from assets and reads the list of archives
 * already unzipped. It skips those archives, queues local archives that have no download record
 * for unzipping, and builds one DownloadItem per remaining archive. start resumes every task, or
 * calls onAllCompleted at once when nothing needs downloading; onAllCompleted hands off to
 * startUnzipping, which ends in launchGame. Failures from either stage reach onError, which pauses
 * the tasks and shows a dialog; restart deletes unfinished archives and runs loadManifest and
 * start again.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.download.model.DownloadItem;
import app.download.task.DownloadHandler;
import app.download.task.StorageFullException;
import app.download.task.TaskError;
import app.download.zip.DownloadController;
import app.download.zip.ZipManager;
import app.download.zip.ZipParameter;
import app.download.zip.ZipWorker;
import app.ui.dialog.PrivacyPolicyDialog;
import callback.DownloadCallback;
import common.AppLogger;
import datasource.FileDataSource;
import download.click.DismissDialogClickListener;
import download.click.DownloadClickHandler;
import presenter.DownloadUi;
import statistics.LogReporter;
import util.DownloadUtils;
import util.IntArrays;

import com.aliyun.sls.android.producer.Log;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solvoza.mod.download.data.DownloadManifest;
import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.kernel.gson.JsonConverter;
import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadEntryDao;
import com.solvoza.mod.lib.ndownload.DownloadRequest;
import com.solvoza.mod.lib.ndownload.DownloadTask;
import com.solvoza.mod.lib.ndownload.DownloadWorker;
import com.solvoza.mod.lib.ndownload.StatusChangedRunnable;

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

/**
 * Serves as both the download callback and the unzip controller, so events from the tasks and from
 * the ZipManager both arrive at this instance; UI work goes through listener cast to MainActivity.
 */
public final class DownloadManager implements DownloadCallback, DownloadController {

    /**
     * Passed to every DownloadRequest built in loadManifest, which gives each task a route back to
     * this instance.
     */
    public final DownloadHandler handler = new DownloadHandler(this);

    public final Context context;

    public DownloadUi listener;
    public DownloadManifest manifest;

    /**
     * Absolute paths of archive targets already unzipped; loadManifest skips any manifest entry
     * whose target path is in this list.
     */
    public List unzipMapping;
    /**
     * Created once in loadManifest and kept across restart, so its items list is cleared and
     * refilled rather than replaced.
     */
    public ZipManager unzipper;

    /**
     * Rebuilt on each loadManifest call; before adding, loadManifest probes it with a key-only
     * item to avoid a second task for the same key.
     */
    public final HashSet<DownloadItem> tasks = new HashSet<>();

    public long lastUpdate;

    /**
     * Guards start against running twice; onError and pause clear it so a retry can start again.
     */
    public boolean running;
    /**
     * Set by loadManifest when no task was built; start then skips downloading and goes straight
     * to onAllCompleted.
     */
    public boolean noTasks;
    public boolean downloadsFinished;

    public int progress;
    public float speed;

    /**
     * Minus one means no total yet; only updateSize replaces it, and only while a listener is
     * attached.
     */
    public long totalSize = -1;

    /**
     * Creates the shared DownloadEntryDao on first use and opens its writable database up front,
     * because loadManifest queries it before any download runs.
     */
    public DownloadManager(Context context) {
        this.context = context;

        if (DownloadEntryDao.instance == null) {
            DownloadEntryDao downloadDatabase = new DownloadEntryDao(context);
            DownloadEntryDao.instance = downloadDatabase;
            downloadDatabase.dbHelper.getWritableDatabase();
        }

        // The returned paths are discarded; the calls are kept for their side effect of having the
        // platform create these app-specific directories if they are missing.
        context.getObbDir();
        context.getFilesDir();
        context.getExternalCacheDir();
        context.getExternalFilesDir(null);
    }

    /**
     * Sums totalSize over all tasks; start calls this only once every task reports a known size,
     * so no -1 enters the sum.
     */
    public final void updateSize() {
        long total = 0L;
        for (DownloadItem task : tasks) {
            total += task.totalSize;
        }
        if (listener != null) {
            totalSize = total;
            // Progress and speed for the size text are read from the activity's presenter rather
            // than from this instance's fields.
            MainActivity activity = (MainActivity) listener;
            DownloadManager manager = activity.presenter;
            String sizeText = DownloadUtils.formatProgress(manager.progress, manager.speed, total);
            activity.sizeText.setText(sizeText);
            // 上报开始下载资源包大小日志，单位MB
            LogReporter statsReporter = activity.reporter;
            // Rounds bytes to whole MiB, e.g. 104857600 + 52953088 bytes = 150.5 MiB, which is
            // reported as 151.
            int sizeM = Math.round(total / 1024.0f / 1024.0f);
            Log log = statsReporter.buildLog("online_resource_download_started");
            log.putContent("size", String.valueOf(sizeM));
            statsReporter.send(log);
            int width = activity.presenter.progress;
        }
    }

    @Override
    public final void onAllCompleted() {
        if (listener != null) {
            MainActivity activity = (MainActivity) listener;
            // 更新UI
            activity.progressView.setProgress(0);
            activity.progressView.setDrawProgressText(false);
            activity.pauseButton.setVisibility(View.GONE);
            activity.sizeText.setVisibility(View.INVISIBLE);
            // Unzipping is started on the presenter; it leads to launchGame once the unzip queue
            // is empty or finishes.
            activity.presenter.startUnzipping();
            // 上报下载完成日志
            LogReporter statsReporter = activity.reporter;
            statsReporter.send(statsReporter.buildLog("online_resource_download_completed"));
        }

        // Cleared even without a listener, so a later pause returns at once and updateSize sums to
        // zero.
        tasks.clear();
    }

    @Override
    public final void onError(Throwable throwable) {
        // Passed to the dismiss listener; it stays false only in the resource-check branch, and
        // every other branch sets it to true.
        boolean visible = false;
        running = false;
        // Stops every task before the dialog is built, so no task keeps reporting progress while
        // it is on screen.
        pause();

        if (listener != null) {
            MainActivity activity = (MainActivity) listener;
            // 分析错误的原因
            String tip = "重试";
            String msg;
            DownloadClickHandler mode;
            if (throwable instanceof TaskError) {
                TaskError downloadException = (TaskError) throwable;
                // The exception code is used as an index into IntArrays.copyOfPrefix(17). A value
                // of 2 selects the resource check message.
                int codeType = IntArrays.copyOfPrefix(17)[downloadException.code];
                // An unknown-host cause is checked first, so a network failure wins over whatever
                // the code lookup would select.
                if (downloadException.cause instanceof UnknownHostException) {
                    activity.reporter.reportPopup("网络异常下载错误");

                    // 网络异常
                    mode = new DownloadClickHandler(activity, 1);
                    msg = "网络异常，请检查网络后重试";
                    visible = true;
                } else if (codeType == 2) {
                    activity.reporter.reportPopup("资源校验失败");

                    // 资源校验
                    mode = new DownloadClickHandler(activity, 2);
                    msg = "请前往光环助手下载游戏";
                    tip = "立即跳转";
                } else {
                    activity.reporter.reportPopup("非网络异常下载错误");

                    // 非网络异常
                    mode = new DownloadClickHandler(activity, 3);
                    msg = "下载错误，可点击重试重新下载\n"
                            + "若重试多次仍然出现下载错误，请卸载后前往光环助手重新下载";
                    visible = true;
                }
            } else {
                // Any other non-TaskError falls into the unzip-failure branch, including an
                // IOException passed on by loadManifest.
                if (throwable instanceof StorageFullException) {
                    activity.reporter.reportPopup("内存不足");

                    // 内存不足
                    mode = new DownloadClickHandler(activity, 4);
                    msg = "设备可用空间不足，请清理后重试\n"
                            + "可前往“设置”中清理存储空间";
                    tip = "确定";
                } else {
                    activity.reporter.reportPopup("解压失败");

                    // 解压错误
                    mode = new DownloadClickHandler(activity, 5);
                    msg = "解压失败，点击重新尝试解决该问题\n" +
                            "若重试多次仍然失败，请卸载后前往光环助手重新下载";
                }
                visible = true;
            }
            // 处理弹框
            // 初始化
            if (activity.loadingDialog == null) {
                activity.loadingDialog = new PrivacyPolicyDialog(activity);
            }
            // 弹窗
            activity.loadingDialog.setTitle("温馨提示");
            PrivacyPolicyDialog messageDialog = activity.loadingDialog;
            // 视图尚未创建时先保存，待创建后再设置
            TextView messageView = messageDialog.messageView;
            if (messageView == null) {
                messageDialog.messageText = msg;
            } else {
                messageView.setText(msg);
            }
            TextView buttonView = messageDialog.agreeButton;
            if (buttonView == null) {
                messageDialog.agreeText = tip;
            } else {
                buttonView.setText(tip);
            }
            DismissDialogClickListener clickListener = new DismissDialogClickListener(activity, mode, visible);
            // The click handler follows the same rule as the texts: it is stored on the dialog
            // when the button view does not exist yet.
            View clickView = messageDialog.agreeButton;
            if (clickView == null) {
                messageDialog.agreeListener = clickListener;
            } else {
                clickView.setOnClickListener(clickListener);
            }
            messageDialog.show();

            // 打印错误信息
            throwable.toString();
            throwable.printStackTrace();
        }
    }

    /**
     * Writes the completion flag before trying to open the game, so later start calls skip
     * downloading even if this launch fails.
     */
    public final void launchGame() {
        // 在SharedPreferences中标记游戏资源已下载和解压都完毕
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "re_download_prefs",
                Context.MODE_PRIVATE
        ).edit();
        editor.putBoolean("re_download_and_unzip_all", true);
        editor.apply();

        if (this.listener != null) {
            MainActivity activity = (MainActivity) listener;
            try {
                Intent intent = new Intent();
                // The target activity class comes from the manifest held by the presenter.
                intent.setClassName(activity, activity.presenter.manifest.getClassName());
                activity.startActivity(intent);
                activity.reporter.send(activity.reporter.buildLog("game_launch"));
                activity.presenter.manifest.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
                activity.presenter.manifest.getClassName();
            }
            // The launcher activity is finished whether or not the game activity could be started.
            activity.finish();
        }
    }

    public final void start() {
        // A second call while downloads are running does nothing; onError and pause clear the
        // flag.
        if (running) {
            return;
        }
        running = true;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "re_download_prefs",
                Context.MODE_PRIVATE
        );
        // Set by launchGame once everything is downloaded and unzipped; after that, start opens
        // the game without looking at the tasks.
        boolean alreadyRepair = sharedPreferences.getBoolean("re_download_and_unzip_all", false);
        if (alreadyRepair) {
            // 直接启动游戏
            launchGame();
            return;
        }

        boolean allReady = true;
        if (!noTasks) {
            for (DownloadItem task : tasks) {
                // A size of -1 marks a task whose size is not known yet; one such task is enough
                // to skip the updateSize call below.
                if (task.totalSize == -1) {
                    allReady = false;
                }
                DownloadTask worker = task.task;
                AppLogger.w(worker.request, "method start has been called");
                // Retry counters, the user-pause flag and per-block error counts are reset, so a
                // start triggered by the user begins with fresh retry budgets.
                worker.errorRetryCount = 0;
                worker.pausedByUser = false;
                Integer[] partProgress = worker.blockErrorCounts;
                if (partProgress != null) {
                    Arrays.fill(partProgress, Integer.valueOf(0));
                }
                // 本地文件不存在但已有下载进度，视为文件损坏
                if (!new File(worker.request.saveDir + worker.request.getFileName()).exists()
                        && worker.entry.currentLength != 0L) {
                    AppLogger.w(worker.request, "File is corrupted");
                    worker.notifyError(7, null);
                    continue;
                }
                worker.changeStatus(DownloadState.DOWNLOADING);
                DownloadState status = worker.status;
                // The status change is reported through the task's own executor.
                worker.executor.execute(new StatusChangedRunnable(worker, status));
                // With no stored content length the request's pool runs a DownloadWorker;
                // otherwise startNextBlocks resumes the block download.
                if (worker.entry.contentLength == 0L) {
                    // 文件大小未知，交给请求的线程池处理
                    DownloadRequest request = worker.request;
                    request.downloadExecutor.execute(new DownloadWorker(request, worker));
                    continue;
                }
                worker.startNextBlocks();
            }

            if (listener != null) {
                // 更新下载开始等待的显示
                MainActivity activity = (MainActivity) listener;
                activity.statusText.setText("首次启动需下载资源包，请耐心等待");
                activity.sizeText.setText("0.00KB/s (0MB / 0MB)");
            }

            if (allReady) {
                updateSize();
            }
        } else {
            // With nothing to download, this still leads through onAllCompleted to unzipping any
            // queued local archives or to launchGame.
            onAllCompleted();
        }
    }

    public final void pause() {
        // With no tasks it returns before clearing running, so running keeps whatever value it
        // had.
        if (tasks.isEmpty()) {
            return;
        }
        for (DownloadItem task : tasks) {
            task.task.pause(true);
        }
        running = false;
    }

    /**
     * Starts over after a failed unzip: the archives that were not unzipped may be damaged, so
     * they are deleted and downloaded again.
     */
    public final void restart() {
        // A first load that failed before the unzipper was made leaves nothing to clear.
        if (unzipper != null) {
            for (ZipParameter item : unzipper.items) {
                if (item.source.state.status != 1) {
                    item.source.file.delete();
                }
            }
            // Emptied so that loadManifest below can queue local archives again without adding
            // duplicates.
            unzipper.items.clear();
        }
        running = false;
        noTasks = false;
        downloadsFinished = false;
        // No size message may start a task that has not connected yet.
        totalSize = -1;
        loadManifest();
        start();
    }

    /**
     * The manifest and unzipMapping are loaded once and kept; the task set and unzip queue are
     * rebuilt on every call.
     */
    public final void loadManifest() {
        if (manifest == null) {
            // 加载下载部分的配置
            try (
                    InputStream is = context.getAssets().open("ml_assets/download/" + "download_config.json")
            ) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                // The buffer is sized from available(), and one read call fills it.
                byte[] buffer = new byte[bufferedInputStream.available()];
                bufferedInputStream.read(buffer, 0, buffer.length);

                // The key depends on the package name, so the asset only decodes to the right JSON
                // under the matching package.
                String codeKey = "milu_download_" + context.getPackageName();
                byte[] key = codeKey.getBytes();
                byte[] newBuffer = new byte[buffer.length];
                // The key repeats over the data; with a 20-byte key, byte 45 is XORed with key
                // byte 5.
                for (int i = 0; i < buffer.length; i++) {
                    newBuffer[i] = (byte)(buffer[i] ^ key[i % key.length]);
                }

                String body = new String(newBuffer, StandardCharsets.UTF_8);
                // If reading the asset failed, manifest stays null and the loop below will not get
                // reached, as the catch returns after the error.
                this.manifest = new Gson().fromJson(body, DownloadManifest.class);
            } catch (IOException e) {
                onError(e);
                return;
            }
        }

        if (this.unzipMapping == null) {
            // 加载已解压文件列表
            File compressFile = new File(context.getFilesDir(), "re_unzip_mapping.json");
            // A missing mapping file means nothing has been unzipped yet, so an empty list is
            // used.
            if (!compressFile.exists()) {
                this.unzipMapping = new ArrayList<>();
            } else {
                try (
                        InputStream inputStream = new FileInputStream(compressFile)
                ) {
                    JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(inputStream)));
                    this.unzipMapping = (List) new Gson().fromJson(reader, new StringListBase().getType());
                } catch (IOException e) {
                    onError(e);
                    return;
                }
            }
        }


        if (unzipper == null) {
            unzipper = new ZipManager();
            unzipper.controller = this;
        }

        // Tasks from an earlier call are dropped here, so each call reflects the current manifest
        // and database.
        tasks.clear();
        for (DownloadManifest.DownloadData data : manifest.getZipList()) {
            String targetFileName = data.getTargetFileName();
            // Adds a trailing slash so that joining the directory with a file name by string
            // concatenation forms a path.
            if (!targetFileName.endsWith("/")) {
                targetFileName += "/";
            }
            String downloadUrl = data.getDownloadUrl();
            Uri uri = Uri.parse(downloadUrl);
            String fileName = uri.getLastPathSegment();
            if (fileName != null && !fileName.isEmpty()) {
                // Keeps the text before the first dot, e.g. "pack.v2.zip" gives "pack"; with no
                // last path segment the key of the whole URL is used instead.
                fileName = fileName.split("\\.")[0];
            } else {
                fileName = DownloadUtils.toKey(downloadUrl);
            }
            File targetFile = new File(targetFileName, fileName);

            // 已经解压，跳过后面的处理逻辑
            if (unzipMapping.contains(targetFile.getAbsolutePath())) {
                continue;
            }

            // The key is derived from the base file name, not from the URL, and it finds both the
            // stored download record and any duplicate task.
            String key = DownloadUtils.toKey(fileName);
            DownloadEntry entry = DownloadEntryDao.instance.queryEntry(key);

            // 没有下载记录但文件已存在，直接加入解压队列
            if (entry == null && targetFile.exists()) {
                // An archive already on disk with no download record is unzipped without
                // downloading it again.
                unzipper.items.add(new ZipParameter(new FileDataSource(targetFile), targetFileName));
                continue;
            }

            // A throwaway item with the same key probes for duplicates. This assumes DownloadItem
            // equality goes by key, so two manifest entries that give the same file name make only
            // one task.
            if (tasks.contains(new DownloadItem(key, null))) {
                continue;
            }
            // Each task gets its own fixed pool of two threads.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            DownloadItem downloadTask = new DownloadItem(key,
                    new DownloadTask(
                            new DownloadRequest(
                                    data.getDownloadUrl(), fileName, targetFileName, key,
                                    new JsonConverter(3), handler,
                                    2, executor
                            )
                    )
            );
            // A stored record supplies the size up front, so start can compute the total without
            // waiting for a connection.
            if (entry != null) {
                downloadTask.totalSize = entry.contentLength;
            }

            tasks.add(downloadTask);
        }

        // noTasks is set to true here; only restart() clears it.
        if (tasks.isEmpty()) {
            noTasks = true;
        }
    }

    public final void startUnzipping() {
        // With nothing to unzip, the game is launched directly.
        if (this.unzipper.items.isEmpty()) {
            launchGame();
            return;
        }
        ZipManager queue = this.unzipper;
        // The running flag stops a second call from starting another worker while one is active.
        if (!queue.running) {
            queue.running = true;
            // 解除旧线程的回调，避免重复通知
            ZipWorker oldThread = queue.worker;
            if (oldThread != null) {
                // Detaches the previous worker's handler, so events it still sends no longer reach
                // the controller.
                oldThread.handler.target = null;
            }
            ZipWorker thread = queue.worker = new ZipWorker(queue);
            DownloadController unzipCallback = queue.controller;
            DownloadHandler threadHandler = thread.handler;
            threadHandler.target = unzipCallback;
            // Message code 5 is posted through the new worker's handler before any archive is
            // scheduled.
            threadHandler.sendMessage(DownloadHandler.createMessage(5, null));
            try {
                for (ZipParameter unzipTask : queue.items) {
                    FileDataSource fileUnzipper = unzipTask.source;
                    fileUnzipper.async = true;
                    String password = unzipTask.password;
                    String targetDir = unzipTask.directory;
                    // An archive with an empty password is unzipped plainly; otherwise the
                    // password and the item's comment go to unzipWithPassword.
                    if (TextUtils.isEmpty(password)) {
                        fileUnzipper.unzip(targetDir);
                        continue;
                    }
                    fileUnzipper.unzipWithPassword(password, targetDir, unzipTask.comment);
                }
                // The worker starts only after every queued archive has been scheduled; any
                // Throwable during this setup is passed to failTask with no task.
                queue.worker.start();
            } catch (Throwable e) {
                queue.worker.failTask(null, e);
            }
        }
    }
}
