/*
 * Stand-in for the log service SDK's producer settings (the SDK is not served by the package
 * registry): it keeps the log store's name; the stand-in client sends nothing anywhere.
 */
package com.aliyun.sls.android.producer;

public class LogProducerConfig {
    public final String logstore;

    public LogProducerConfig(String endpoint, String project, String logstore, String accessKeyId, String accessKeySecret) throws LogProducerException {
        this.logstore = logstore;
    }
}
