/*
 * Lists the states a download can be in, from finished, stopped or waiting through active, queued
 * and unknown.
 */
package app.download;

public enum DownloadState {

    COMPLETED,
    CANCELLED,
    PAUSED,
    AUTOPAUSED,
    WAITINGWIFI,
    DOWNLOADING,
    QUEUED,
    UNKNOWN,
}
