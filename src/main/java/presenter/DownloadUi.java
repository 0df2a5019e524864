/*
 * The screen that shows the downloads' progress.
 */
package presenter;

public interface DownloadUi {
}
