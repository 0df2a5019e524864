/*
 * Holds another throwable and reports that throwable's toString as its own text.
 */
package app.download.zip;

/**
 * 异常包装
 */
public final class WrappedError extends Throwable {

	/**
	 * 异常引用
	 */
	public final Throwable cause;

	/**
	 * 初始化错误信息
	 *
	 * @param cause 原始异常
	 */
	public WrappedError(Throwable cause) {
		super();
		this.cause = cause;
	}

	@Override
	public final String toString() {
		return cause.toString();
	}
}
