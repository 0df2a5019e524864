/*
 * Holds the settings of one download request, such as its address, file name, save folder,
 * unique id, thread count, executor and message target. It also carries an extras map that can
 * override the address when it is read.
 */
package com.solvoza.mod.lib.ndownload;

import com.solvoza.mod.kernel.gson.JsonConverter;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class DownloadRequest {
    public HashMap extras;
    public final String fileName;
    public final JsonConverter connectionFactory;
    public final String saveDir;
    public int threadSize;
    public final String uniqueId;
    public final Executor downloadExecutor;
    public final callback.HandlerCallback messenger;
    public String url;


    public DownloadRequest(String url, String fileName,
                        String saveDir, String uniqueId, JsonConverter connectionFactory, callback.HandlerCallback handlerCallback, int threadSize, Executor executor) {
        this.threadSize = -1;
        this.url = url;
        this.fileName = fileName;
        this.uniqueId = uniqueId;
        this.downloadExecutor = executor;
        this.connectionFactory = connectionFactory;
        this.saveDir = saveDir;
        this.messenger = handlerCallback;
        this.threadSize = threadSize;
        this.extras = new HashMap();
    }

    public final String getFileName() {
        // Never returns null, because a missing name becomes an empty string.
        return this.fileName == null ? "" : this.fileName;
    }


    public final String getUrl() {
        // A value stored in extras under download_redirected_url takes precedence over url, so
        // callers get the address after any redirect. The cast expects that value to be a String.
        return this.extras.containsKey("download_redirected_url") ? (String) this.extras.get("download_redirected_url") : this.url;
    }
}
