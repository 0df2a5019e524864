/*
 * Describes one archive to extract: its file and its target directory. It is Serializable so
 * ZipWorker can put it in a Bundle, and started marks it as already reported.
 */
package app.download.zip;

import datasource.FileDataSource;

import java.io.Serializable;

/**
 * 压缩任务
 */
public final class ZipParameter implements Serializable {

	/**
	 * 源文件
	 */
	public final FileDataSource source;

	/**
	 * 解压目标
	 */
	public final String directory;

	/**
	 * 是否开始
	 */
	public boolean started = false;

	public final String password;

	public final String comment;

	public ZipParameter(FileDataSource source, String directory) {
		this.source = source;
		password = null;
		comment = null;
		this.directory = directory;
	}
}
