package app.download.task;

/**
 * 存储空间不足抛出的异常
 */
public final class StorageFullException extends Throwable {
}
