/*
 * Where a download request's messages go: the main-thread DownloadHandler.
 */
package callback;

public interface HandlerCallback {
}
