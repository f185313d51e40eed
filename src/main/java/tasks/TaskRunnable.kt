/*
 * Pumps a process's output into a sink until the stream ends (DiagnosticsCollector's reader
 * thread, kind 5). Each chunk is written under the sink's lock, which the collector also takes to
 * read what was captured so far.
 */
package tasks

import java.io.ByteArrayOutputStream
import java.io.IOException

class TaskRunnable(val process: Process, val kind: Int, val sink: ByteArrayOutputStream) : Runnable {
    override fun run() {
        try {
            process.inputStream.use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    synchronized(sink) { sink.write(buf, 0, n) }
                }
            }
        } catch (_: IOException) {
            // The stream closes when the process is destroyed; what was read is kept.
        }
    }
}
