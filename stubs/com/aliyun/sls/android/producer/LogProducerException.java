/*
 * Stand-in for the log service SDK's exception (the SDK is not served by the package registry).
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
}
