/*
 * Stand-in for the log service SDK's producer settings (the SDK is not served by the package
 * registry): it keeps where logs would go; the stand-in client sends nothing there.
 */
package com.aliyun.sls.android.producer;

public class LogProducerConfig {
    public final String endpoint;
    public final String project;
    public final String logstore;

    public LogProducerConfig(String endpoint, String project, String logstore, String accessKeyId, String accessKeySecret) throws LogProducerException {
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
    }
}
