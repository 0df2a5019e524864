/*
 * Holds one process-wide DownloadRegistry, created when the class is first loaded.
 */
package com.solvoza.mod.lib.ndownload;

// DownloadRegistry的容器
public abstract class DownloadRegistryHolder {
    public static final DownloadRegistry registry = new DownloadRegistry();
}
