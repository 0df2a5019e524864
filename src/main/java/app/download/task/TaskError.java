/*
 * Pairs an error code with the original exception; a code of 0 raises NullPointerException, and
 * any other code is stored minus one.
 */
package app.download.task;

public final class TaskError extends Throwable {

	/**
	 * 错误类型
	 */
	public final int code;

	/**
	 * 错误异常
	 */
	public final Throwable cause;

	/**
	 * 初始化错误信息
	 *
	 * @param code  错误码
	 * @param cause 原始异常
	 */
	public TaskError(int code, Exception cause) {
		super();
		// 错误码不能为 0
		if (code == 0) {
			throw null;
		}
		this.code = code - 1;
		this.cause = cause;
	}
}
