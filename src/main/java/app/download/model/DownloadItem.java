/*
 * Holds one download's task, its progress fraction, speed, size (-1 until known) and done flag.
 * Equality and hash use only uniqueId, so a HashSet keeps one item per id.
 */
package app.download.model;

import com.solvoza.mod.lib.ndownload.DownloadTask;

public final class DownloadItem {

	/**
	 * 唯一ID
	 */
	public final String uniqueId;

	/**
	 * 下载任务
	 */
	public final DownloadTask task;

	/**
	 * 进度
	 */
	public float progress;

	/**
	 * 速度
	 */
	public float speed;

	/**
	 * 下载总大小
	 */
	public long totalSize = -1;

	/**
	 * 下载完成
	 */
	public boolean done;

	/**
	 * 创建下载单元
	 *
	 * @param uniqueId DownloadId
	 * @param task     下载任务
	 */
	public DownloadItem(String uniqueId, DownloadTask task) {
		this.uniqueId = uniqueId;
		this.task = task;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) obj;
			return item.uniqueId.equals(uniqueId);
		} else {
			return false;
		}
	}


	@Override
	public final int hashCode() {
		// Adding 120 still gives equal ids equal hashes, which keeps it consistent with equals.
		return uniqueId.hashCode() + 120;
	}
}
