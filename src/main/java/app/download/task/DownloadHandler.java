/*
 * Routes messages to a DownloadManager on the main thread. The no-argument constructor gives
 * kind 1, which ZipWorker uses for unzip events. The listener constructor gives kind 0, for
 * per-download events that name their task by a uniqueId string in the Bundle. Each download event
 * updates the matching DownloadItem in the presenter's tasks set and then recomputes totals across
 * every item. target must be assigned before unzip messages arrive, because a null target drops
 * them.
 */
package app.download.task;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.view.View;

import callback.DownloadCallback;
import callback.HandlerCallback;
import com.solvoza.mod.download.ui.MainActivity;
import com.google.gson.Gson;
import com.solvoza.mod.lib.ndownload.DownloadTask;
import datasource.FileDataSource;
import app.download.DownloadManager;
import app.download.DownloadState;
import app.download.model.DownloadItem;
import util.DownloadUtils;
import presenter.DownloadUi;
import app.download.zip.DownloadController;
import app.download.zip.ZipParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

public final class DownloadHandler extends Handler implements HandlerCallback {

	/**
	 * 消息类型：0 为下载消息，1 为解压消息
	 */
	public final int kind;

	/**
	 * 处理目标
	 */
	public Object target;

	/**
	 * 创建处理解压消息的 Handler
	 */
	public DownloadHandler() {
		// Uses the main looper, so messages ZipWorker sends from its own thread are handled on the
		// UI thread; target stays null here until a caller assigns it.
		super(Looper.getMainLooper());
		kind = 1;
	}

	/**
	 * 创建处理下载消息的 Handler
	 *
	 * @param listener 处理目标
	 */
	public DownloadHandler(DownloadCallback listener) {
		super(Looper.getMainLooper());
		kind = 0;
		target = listener;
	}

	/**
	 * 创建一个消息
	 *
	 * @param sign 消息标记
	 * @param data 数据
	 * @return Message
	 */
	public static Message createMessage(int sign, Bundle data) {
		Message message = Message.obtain();
		message.what = sign;
		message.setData(data);
		return message;
	}

	/**
	 * 创建一个消息
	 *
	 * @param sign 消息标记
	 * @param data 数据
	 * @return Message
	 */
	public static Message createMessageWithData(int sign, Bundle data) {
		Message message = Message.obtain();
		message.what = sign;
		message.setData(data);
		return message;
	}

	@Override
	public final void handleMessage(Message message) {
		// Kind 1 handles unzip messages and returns; kind 0 falls through to the download switch.
		switch (kind) {
			case 1: {
				DownloadController target = (DownloadController) this.target;
				if (target != null) {
					switch (message.what) {
						case 0: {
							((DownloadManager) target).launchGame();
							break;
						}

						// Overall unzip percentage from 0 to 100, computed by ZipWorker.
						case 1: {
							Bundle data = message.getData();
							int progress = data.getInt("progress");
							DownloadUi ui = ((DownloadManager) target).listener;
							if (ui != null) {
								((MainActivity) ui).progressView.setProgress(progress);
							}
							break;
						}

						// Comes from ZipWorker.failTask, with the archive's error inside a
						// WrappedError.
						case 2: {
							Bundle data = message.getData();
							Throwable error = (Throwable) data.getSerializable("error");
							((DownloadManager) target).onError(error);
							break;
						}

						// Sent once per archive. The path is added to unzipMapping and the whole
						// set is rewritten as JSON in the files directory. The archive is deleted
						// afterwards, even if the write failed.
						case 4: {
							Bundle data = message.getData();
							ZipParameter source = (ZipParameter) data.getSerializable("zip_parameter");
							DownloadManager presenter = (DownloadManager) target;
							File zipFile = source.source.file;
							String absolutePath = zipFile.getAbsolutePath();
							presenter.unzipMapping.add(absolutePath);
							File file = new File(presenter.context.getFilesDir(), "re_unzip_mapping.json");
							String json = new Gson().toJson(presenter.unzipMapping);
							try (Writer writer = new FileWriter(file)) {
								writer.write(json);
							} catch (Throwable e) {
								presenter.onError(e);
							}
							zipFile.delete();
							break;
						}

						// Switches the screen to unzip mode: progress is reset and the detail view
						// and progress text are hidden.
						case 5: {
							DownloadUi ui = ((DownloadManager) target).listener;
							if (ui != null) {
								MainActivity activity = (MainActivity) ui;
								activity.statusText.setText("正在解压文件，请稍候");
								activity.progressView.setProgress(0);
								activity.progressView.setDrawProgressText(false);
								activity.pauseButton.setVisibility(View.GONE);
								activity.sizeText.setVisibility(View.INVISIBLE);
							}
							break;
						}
					}
				}

				return;
			}
		}

		String uniqueId;
		Bundle data = message.getData();
		uniqueId = data.getString("uniqueId");

		switch (message.what) {
			case 0: {
				Throwable error = (Throwable) data.getSerializable("error");
				((DownloadManager) target).onError(error);
				break;
			}

			// A download finished: its file at directory plus file name is queued for unzipping
			// into that same directory, and the item is marked complete. start() sends this again
			// for a finished item, which is queued only the first time.
			case 1: {
				long elapsedTime = data.getLong("elapsedTime");
				DownloadManager presenter = (DownloadManager) target;
				if (!presenter.downloadsFinished) {
					HashSet<DownloadItem> list = presenter.tasks;
					boolean completed = true;

					for (DownloadItem item : list) {
						if (item.uniqueId.equals(uniqueId) && !item.done) {
							DownloadTask task = item.task;
							String fileName = task.request.getFileName();
							String directory = task.request.saveDir;
							File file = new File(directory, fileName);
							presenter.unzipper.items.add(new ZipParameter(new FileDataSource(file), directory));
							item.progress = 1;
							item.done = true;
						}

						// completed stays true only when every item, including the one just
						// marked, is done.
						if (!item.done) {
							completed = false;
						}
					}

					// The flag makes onAllCompleted run only once, even if finish messages
					// repeat.
					if (completed && !presenter.downloadsFinished) {
						presenter.downloadsFinished = true;
						presenter.onAllCompleted();
					}
				}

				break;
			}

			// progress is a fraction from 0 to 1 for one download; the total is weighted by each
			// item's size.
			case 2: {
				float progress = data.getFloat("progress");

				DownloadManager presenter = (DownloadManager) target;
				HashSet<DownloadItem> list = presenter.tasks;
				float sum = 0;

				for (DownloadItem item : list) {
					if (item.uniqueId.equals(uniqueId)) {
						item.progress = progress;
					}

					sum += item.progress * item.totalSize;
				}

				// For example, items of 100 and 300 bytes at 0.5 and 1.0 give a sum of 350; with
				// presenter.totalSize at 400 this is 87 percent.
				int progressPercentage = (int) (sum / presenter.totalSize * 100);
				presenter.progress = progressPercentage;
				DownloadUi ui = presenter.listener;
				if (ui != null) {
					MainActivity activity = (MainActivity) ui;
					DownloadManager activityPresenter = activity.presenter;
					String text = DownloadUtils.formatProgress(progressPercentage, activityPresenter.speed, activityPresenter.totalSize);
					activity.progressView.setProgress(progressPercentage);
					activity.sizeText.setText(text);
				}

				// Bytes still to fetch: a totalSize of 1000 at 30 percent leaves 700.
				long remainingStorage = presenter.totalSize * (100 - presenter.progress) / 100;
				boolean storageFull;
				{
					File path = Environment.getDataDirectory();
					StatFs stat = new StatFs(path.getPath());
					long blockSize = stat.getBlockSize();
					// Free bytes on the data partition.
					long availableStorageSize = blockSize * stat.getAvailableBlocks();
					// The check needs twice the total plus the remainder, so 2000 + 700 = 2700
					// bytes; the check and onError repeat on every progress message.
					storageFull = (presenter.totalSize * 2 + remainingStorage) > availableStorageSize;
				}

				if (storageFull) {
					StorageFullException e = new StorageFullException();
					presenter.onError(e);
				}

				break;
			}

			// presenter.speed is the mean over all items, not their sum: speeds of 2 and 4 give 3.
			case 3: {
				float itemSpeed = data.getFloat("speed");
				DownloadManager presenter = (DownloadManager) target;
				HashSet<DownloadItem> list = presenter.tasks;
				float totalSpeed = 0;

				for (DownloadItem item : list) {
					if (item.uniqueId.equals(uniqueId)) {
						item.speed = itemSpeed;
					}

					totalSpeed += item.speed;
				}

				int listSize = list.size();
				presenter.speed = totalSpeed / listSize;
				DownloadUi ui = presenter.listener;
				if (ui != null) {
					long currentTimeMillis = System.currentTimeMillis();
					// 限制界面刷新频率
					boolean canSendMessageToUi = (currentTimeMillis - presenter.lastUpdate) > 800;
					if (canSendMessageToUi) {
						presenter.lastUpdate = currentTimeMillis;
						float speed = presenter.speed;
						MainActivity activity = (MainActivity) ui;
						DownloadManager activityPresenter = activity.presenter;
						String text = DownloadUtils.formatProgress(activityPresenter.progress, speed, activityPresenter.totalSize);
						activity.sizeText.setText(text);
					}
				}
				break;
			}

			// An item's size stays -1 until it is reported. updateSize runs on each size message
			// once no size is -1, so it can run more than once.
			case 4: {
				long value = data.getLong("fileSize");
				DownloadManager presenter = (DownloadManager) target;
				HashSet<DownloadItem> list = presenter.tasks;
				boolean completed = true;

				for (DownloadItem item : list) {
					if (item.uniqueId.equals(uniqueId)) {
						item.totalSize = value;
					}

					boolean sizeKnown = item.totalSize != -1;
					if (!sizeKnown) {
						completed = false;
					}
				}

				if (completed) {
					presenter.updateSize();
				}

				break;
			}

			case 5: {
				int state = data.getInt("downloadStatus");
				// The int is an ordinal; a value outside DownloadState.values() throws
				// ArrayIndexOutOfBoundsException.
				DownloadState status = DownloadState.values()[state];
				break;
			}

			// Once presenter.totalSize is not -1, every task is started, and started again on each
			// such message.
			case 6: {
				int value = data.getInt("actualThreadSize");
				DownloadManager presenter = (DownloadManager) target;
				long fileSize = presenter.totalSize;
				boolean flag = fileSize != -1;
				if (flag) {
					HashSet<DownloadItem> list = presenter.tasks;
					Iterator<DownloadItem> iterator = list.iterator();
					while (iterator.hasNext()) {
						DownloadItem item = iterator.next();
						DownloadTask task = item.task;
						task.startNextBlocks();
					}
				}

				break;
			}
		}
	}
}
