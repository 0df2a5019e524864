/*
 * Runs on LogReporter's executor and adds one log to the reporter's producer client, with flag 0
 * since isImportantLog is always false.
 */
package statistics;

import com.aliyun.sls.android.producer.Log;

public final class LogTask implements Runnable {
  public final Log log;
  public final boolean isImportantLog;
  public final LogReporter client;

  public LogTask(LogReporter client, Log log) {
    this.client = client;
    this.log = log;
    this.isImportantLog = false;
  }

  @Override
  public final void run() {
      client.getProducer().addLog(log, isImportantLog ? 1 : 0);
  }
}
