/*
 * Checked exception type for download failures, with nothing of its own added.
 */
package com.solvoza.mod.lib.ndownload;

public final class DownloadException extends Exception {
}
