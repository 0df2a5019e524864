package app.download.zip;

import java.util.ArrayList;

/**
 * 压缩文件管理
 */
public final class ZipManager {

	/**
	 * 任务列表
	 */
	public final ArrayList<ZipParameter> items = new ArrayList<>();

	/**
	 * 是否正在运行
	 */
	public boolean running;

	/**
	 * 处理解压任务的线程
	 */
	public ZipWorker worker;

	/**
	 * 引用下载控制器
	 */
	public DownloadController controller;
}
