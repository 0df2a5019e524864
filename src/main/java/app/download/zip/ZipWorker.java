/*
 * Polls the ZipManager's archives every 150 ms on its own thread and reports through a main-thread
 * DownloadHandler. Each pass sums processed and total sizes across all TaskState entries into an
 * overall percentage and sends it as message 1. It then sends message 4 once for each archive
 * newly at status 1. Status 4 on any archive stops the loop with message 3, and status 3 stops it
 * with message 2 carrying the error; either way the other archives' states are reset and running
 * is cleared. Reaching 100 percent sends message 0 and ends the thread.
 */
package app.download.zip;

import android.os.Bundle;
import android.os.Message;

import app.download.task.DownloadHandler;
import taskstate.TaskState;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 处理解压任务的线程
 */
public final class ZipWorker extends Thread {

	/**
	 * 向下载管理器发送消息的引用
	 */
	public final DownloadHandler handler = new DownloadHandler();

	/**
	 * 任务队列的引用
	 */
	public final ZipManager queue;

	/**
	 * 初始化ZipWorker
	 *
	 * @param queue 任务队列
	 */
	public ZipWorker(ZipManager queue) {
		super();
		this.queue = queue;
	}

	/**
	 * 重置其他所有任务
	 *
	 * @param task 跳过的任务
	 */
	public void resetOtherTasks(ZipParameter task) {
		// Sets every other archive's mode to 1 and zeroes its sizes; the archive passed in is left
		// unchanged.
		ZipManager queue = this.queue;
		ArrayList<ZipParameter> list = queue.items;

		Iterator<ZipParameter> iterator = list.iterator();
		for (ZipParameter item; iterator.hasNext(); ) {
			item = iterator.next();
			if (item == task) {
				continue;
			}

			TaskState state = item.source.state;
			state.mode = 1;
			state.processedSize = state.totalSize = 0L;
		}

		queue.running = false;
	}

	/**
	 * 发送错误消息并重置其他任务
	 *
	 * @param task  任务
	 * @param error 最终抛出的异常
	 */
	public void failTask(ZipParameter task, Throwable error) {
		resetOtherTasks(task);
		error = new WrappedError(error);
		DownloadHandler handler = this.handler;
		Bundle data = new Bundle();
		data.putSerializable("error", error);
		Message message = DownloadHandler.createMessageWithData(2, data);
		handler.sendMessage(message);
	}

	@Override
	public final void run() {
		for (; ; ) {
			// Collects the archives to announce this pass, so their messages go out after the
			// progress update.
			ArrayList<ZipParameter> list = new ArrayList<>();
			long totalSize = 0L;
			long downloadedSize = 0L;

			{
				ZipManager queue = this.queue;
				ArrayList<ZipParameter> items = queue.items;
				Iterator<ZipParameter> iterator = items.iterator();

				for (ZipParameter item; iterator.hasNext(); ) {
					item = iterator.next();
					TaskState state = item.source.state;
					int status = state.status;

					if (status == 4) {
						resetOtherTasks(item);
						DownloadHandler handler = this.handler;
						Message message = DownloadHandler.createMessageWithData(3, null);
						handler.sendMessage(message);
						return;
					} else {
						if (status == 3) {
							failTask(item, state.error);
							return;
						}

						if (!item.started && status == 1) {
							list.add(item);
						}

						downloadedSize += state.processedSize;
						totalSize += state.totalSize;
					}
				}
			}

			// Equal sums, including both zero on an empty queue, count as 100 percent, which also
			// avoids dividing by zero; for example, 30 of 120 bytes gives 25.
			int progress = totalSize == downloadedSize ? 100 : (int) (downloadedSize * 100L / totalSize);
			DownloadHandler handler;
			Bundle data;
			Message message;
			{
				handler = this.handler;
				data = new Bundle();
				data.putInt("progress", progress);
				message = DownloadHandler.createMessageWithData(1, data);
				handler.sendMessage(message);
			}

			{
				Iterator<ZipParameter> iterator = list.iterator();
				ZipParameter item;
				while (iterator.hasNext()) {
					item = iterator.next();
					item.started = true;
					handler = this.handler;
					data = new Bundle();
					data.putSerializable("zip_parameter", item);
					message = DownloadHandler.createMessageWithData(4, data);
					handler.sendMessage(message);
				}
			}

			if (progress == 100) {
				handler = this.handler;
				message = DownloadHandler.createMessageWithData(0, null);
				handler.sendMessage(message);
				break;
			} else {
				try {
					Thread.sleep(150);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}
}
