/*
 * What the unzip messages are handed to.
 */
package app.download.zip;

public interface DownloadController {
}
