/*
 * Thread-safe map of download entries, shared through DownloadRegistryHolder, with untyped keys
 * and values.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.concurrent.ConcurrentHashMap;

public final class DownloadRegistry {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
}
