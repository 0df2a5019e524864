/*
 * Checked exception type for download failures, carrying a message.
 */
package com.solvoza.mod.lib.ndownload;

public final class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
