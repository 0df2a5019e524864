/*
 * Holds the parsed download description: a list of entries, each pairing a download URL with the
 * file name it is saved under, plus the class name of an Activity. Fields are filled either by a
 * JSON mapper keyed on the @SerializedName names "zips", "className", "downloadUrl" and
 * "targetFileName", or through the setters. Getters and setters pass references through with no
 * checks, so a field stays null when its key is absent.
 */
package com.solvoza.mod.download.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 *
 * 解析要下载的内容列表数据
 */
public final class DownloadManifest {
    /**
     *
     * 下载内容列表
     */
    @SerializedName("zips")
    private List<DownloadData> mZipList;
    /**
     *
     * 目标 Activity 的类名
     */
    @SerializedName("className")
    private String mClassName;

    /**
     *
     * 下载项数据封装
     */
    public static class DownloadData {
        /**
         *
         * 下载项的下载地址
         */
        @SerializedName("downloadUrl")
        private String mDownloadUrl;
        /**
         *
         * 下载项保存的文件名
         */
        @SerializedName("targetFileName")
        private String mTargetFileName;

        /**
         * Returns the stored value, which is null when the entry had no downloadUrl key.
         */
        public String getDownloadUrl() {
            return mDownloadUrl;
        }
        public String getTargetFileName() {
            return mTargetFileName;
        }
        public void setDownloadUrl(String downloadUrl) {
            mDownloadUrl = downloadUrl;
        }
        public void setTargetFileName(String targetFileName) {
            mTargetFileName = targetFileName;
        }
    }

    /**
     *
     * 获取下载内容列表
     *
     * @return 列表数据
     */
    public List<DownloadData> getZipList() {
        // The same list object is returned, so changes made through it show in this manifest.
        return mZipList;
    }

    /**
     *
     * 获取类名
     *
     * @return 类名
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     *
     * 设置类名
     *
     * @param className 类名
     */
    public void setClassName(String className) {
        this.mClassName = className;
    }

    /**
     *
     * 设置下载内容列表
     *
     * @param zipList 列表数据
     */
    public void setZipList(List<DownloadData> zipList) {
        this.mZipList = zipList;
    }
}
