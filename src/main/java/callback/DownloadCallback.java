/*
 * Told when every download is done, and of any download or unzip error.
 */
package callback;

public interface DownloadCallback {
    void onAllCompleted();

    void onError(Throwable throwable);
}
