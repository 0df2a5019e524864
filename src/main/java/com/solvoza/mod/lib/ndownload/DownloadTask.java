/*
 * Holds the settings of one download request, such as its address, file name, user agent,
 * priority, executor and response handler. It also carries an extras map that can override the
 * address when it is read.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class DownloadTask {
    public HashMap extras;
    public final String fileName;
    public final com.solvoza.mod.kernel.gson.a_2 jsonConverter;
    public final String mimeType;
    public int priority;
    public final m.a_2 stats;
    public final String userAgent;
    public final Executor executor;
    public final callback.HandlerCallback responseHandler;
    public String url;


    public DownloadTask(String url, String fileName,
                        String mimeType, String userAgent, com.solvoza.mod.kernel.gson.a_2 jsonConverter, callback.HandlerCallback handlerCallback, int priority, Executor executor) {
        this.priority = -1;
        this.url = url;
        this.fileName = fileName;
        this.userAgent = userAgent;
        this.executor = executor;
        this.jsonConverter = jsonConverter;
        this.mimeType = mimeType;
        this.responseHandler = handlerCallback;
        this.priority = priority;
        this.stats = new m.a_2(0);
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
