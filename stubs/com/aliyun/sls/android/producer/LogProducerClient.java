/*
 * Stand-in for the log service SDK's client (the SDK is not served by the package registry): each
 * log goes to logcat as one line under the tag LogProducer, and nothing goes over the network.
 */
package com.aliyun.sls.android.producer;

public class LogProducerClient {
    public static final String TAG = "LogProducer";

    public final LogProducerConfig config;

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        this.config = config;
    }

    public void addLog(Log log, int flush) {
        android.util.Log.i(TAG, config.logstore + " " + log.getContent());
    }
}
