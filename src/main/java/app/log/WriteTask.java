/*
 * Appends one piece of text to a rotating file log. It first adds a warning for any lines dropped
 * since the last write, encodes everything as UTF-8, and rotates the file when the write would
 * exceed the size limit. It opens the file lazily in append mode and flushes only when forced or
 * when the pending queue is empty.
 */
package app.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import vn.lanriza.softether.log.RtFileLog;

public final class WriteTask implements Runnable {
    public final RtFileLog log;
    public final String text;
    public final boolean forceFlush;

    public WriteTask(RtFileLog rtFileLog, String text, boolean forceFlush) {
        this.log = rtFileLog;
        this.text = text;
        this.forceFlush = forceFlush;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RtFileLog rtFileLog = this.log;
        try {
            // getAndSet(0) reads and clears the drop count in one atomic step, so each dropped
            // line is reported exactly once, even while other threads keep incrementing it.
            long dropped = rtFileLog.droppedCount.getAndSet(0L);
            StringBuilder sb = rtFileLog.lineBuffer;
            if (dropped > 0) {
                sb.append(RtFileLog.Companion.format(((Number) rtFileLog.clock.invoke()).longValue(), "WARN", "RtFileLog", dropped + " log lines dropped (queue full or burst)"));
            }
            sb.append(this.text);
            String chunk = sb.toString();
            Intrinsics.checkNotNullExpressionValue(chunk, "toString(...)");
            byte[] bytes = chunk.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // The shared lineBuffer is emptied right after encoding, so the next task starts
            // clean.
            sb.setLength(0);
            long size = rtFileLog.currentSize;
            // Rotation needs the file to already hold data. With a current size of 900, a limit of
            // 1000 and 200 new bytes, it rotates. With a size of 0 and 2000 bytes, it writes the
            // whole oversized chunk into the empty file.
            if (bytes.length + size > rtFileLog.maxFileSize && size > 0) {
                rtFileLog.rotate();
            }
            BufferedOutputStream bufferedOutputStream = rtFileLog.output;
            if (bufferedOutputStream == null) {
                rtFileLog.directory.mkdirs();
                File current = rtFileLog.getCurrent();
                // The file is opened for appending, so the tracked size starts from what is
                // already on disk.
                rtFileLog.currentSize = current.isFile() ? current.length() : 0L;
                FileOutputStream fileOutputStream = new FileOutputStream(current, true);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
                rtFileLog.output = bufferedOutputStream;
            }
            bufferedOutputStream.write(bytes);
            rtFileLog.currentSize += bytes.length;
            // Flush only when forced or when no further writes are pending.
            if (!this.forceFlush && !rtFileLog.pending.isEmpty()) {
                return;
            }
            bufferedOutputStream.flush();
        } catch (Throwable writeError) {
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
    }
}
