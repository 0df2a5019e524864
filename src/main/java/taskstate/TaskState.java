/*
 * Progress of one archive's extraction, read by ZipWorker from its own thread.
 * status: 1 done, 2 working, 3 error (error holds it), 4 cancelled; mode: 1 ready, 2 busy.
 */
package taskstate;

import java.io.Serializable;

public final class TaskState implements Serializable {
    public volatile int status;
    public volatile int mode = 1;
    public volatile long totalSize;
    public volatile long processedSize;
    public volatile Throwable error;
}
