/*
 * Flushes a file log's buffered stream as a Callable and then runs a follow-up function. A failed
 * flush closes and discards the stream instead of propagating the error.
 */
package app.log;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

import vn.lanriza.softether.log.RtFileLog;

public final class FlushCallable implements Callable {
    public final RtFileLog log;
    public final Function0 afterFlush;

    public FlushCallable(RtFileLog rtFileLog, Function0 afterFlush) {
        this.log = rtFileLog;
        this.afterFlush = afterFlush;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        RtFileLog rtFileLog = this.log;
        try {
            OutputStream outputStream = rtFileLog.output;
            // A null stream means nothing is open yet, so there is nothing to flush and the method
            // moves straight to the callback.
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (Throwable flushError) {
            // Flush failed: drop the stream so the next write reopens the file.
            try {
                OutputStream outputStream = rtFileLog.output;
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable closeError) {
                // best-effort close
            }
            rtFileLog.output = null;
        }
        // afterFlush runs whether the flush succeeded, failed or was skipped, and whatever it
        // returns becomes this Callable's result.
        return afterFlush.invoke();
    }
}
