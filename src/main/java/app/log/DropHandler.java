/*
 * Handles tasks that a full log executor rejects. A FutureTask makes the submitter see an
 * exception, while a plain Runnable is dropped and counted.
 */
package app.log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import vn.lanriza.softether.log.RtFileLog;

public final class DropHandler implements RejectedExecutionHandler {
    public final RtFileLog log;

    public DropHandler(RtFileLog rtFileLog) {
        this.log = rtFileLog;
    }

    @Override // java.util.concurrent.RejectedExecutionHandler
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // Submitted callables arrive wrapped in a FutureTask, so throwing here reaches the caller
        // instead of leaving its future pending. Dropped plain writes are counted so a later
        // WriteTask can report them.
        if (runnable instanceof FutureTask) {
            throw new RejectedExecutionException("log queue full");
        }
        this.log.droppedCount.incrementAndGet();
    }
}
