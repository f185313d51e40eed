/*
 * The engine's file log: engine.log in the logs directory, with one rotated predecessor,
 * engine.log.1. Lines are formatted and cleaned on the caller's thread, then appended by WriteTask
 * on a single "rt-file-log" daemon thread behind a bounded queue; a full queue drops plain writes
 * and counts them (DropHandler), and the next write reports the count. onWriter runs a reader
 * (such as the diagnostics tail) on the same thread after a flush, so it sees every queued line.
 */
package vn.lanriza.softether.log

import app.diagnostics.NamedDaemonThreadFactory
import app.log.CurrentTimeSupplier
import app.log.DropHandler
import app.log.FlushCallable
import app.log.WriteTask
import vn.lanriza.softether.util.LogPrivacy
import java.io.BufferedOutputStream
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class RtFileLog(
    @JvmField val directory: File,
    @JvmField val maxFileSize: Long = MAX_FILE_SIZE,
    @Suppress("UNCHECKED_CAST")
    @JvmField val clock: () -> Long = CurrentTimeSupplier.INSTANCE as () -> Long,
) {
    /** The file being written. */
    val current: File = File(directory, FILE_NAME)

    /** The file the last rotation moved aside. */
    val previous: File = File(directory, "$FILE_NAME.1")

    // Everything below is touched only on the writer thread.
    @JvmField var currentSize: Long = 0L
    @JvmField var output: BufferedOutputStream? = null
    @JvmField val lineBuffer = StringBuilder()

    @JvmField val droppedCount = AtomicLong()
    @JvmField val pending: BlockingQueue<Runnable> = ArrayBlockingQueue(QUEUE_CAPACITY)

    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, pending, NamedDaemonThreadFactory(2), DropHandler(this),
    )

    /** Queues one formatted line; marked lines are flushed to disk as soon as they are written. */
    fun append(level: String, tag: String, msg: String, mark: Boolean) {
        executor.execute(WriteTask(this, format(clock(), level, tag, cleanText(msg)), mark))
    }

    /**
     * Runs [task] on the writer thread after flushing the stream; its result, or null when the
     * queue refused it, it failed or it did not finish within [timeoutMs].
     */
    fun onWriter(timeoutMs: Long, task: Callable<*>): Any? = try {
        executor.submit(FlushCallable(this) { task.call() }).get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: Exception) {
        null
    }

    /** Writer thread: closes engine.log and moves it to engine.log.1, replacing the older one. */
    fun rotate() {
        try {
            output?.close()
        } catch (_: Throwable) {
            // best-effort close
        }
        output = null
        previous.delete()
        if (!current.renameTo(previous)) current.delete()
        currentSize = 0L
    }

    fun cleanText(text: String): String = clean(text)

    companion object {
        const val FILE_NAME = "engine.log"
        /** Two files of 2 MiB match the 4 MiB the diagnostics read by default. */
        const val MAX_FILE_SIZE = 2L * 1024 * 1024
        const val QUEUE_CAPACITY = 1024

        private val ipv4Pattern = Regex("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])")
        private val controlPattern = Regex("[\\u0000-\\u0008\\u000B-\\u001F\\u007F]")

        @Volatile
        var shared: RtFileLog? = null
            private set

        /** Opens the process's file log under [dir]; later calls keep the first one. */
        @Synchronized
        fun install(dir: File): RtFileLog = shared ?: RtFileLog(dir).also { shared = it }

        /** Adds a line to the installed log; before install it goes nowhere. */
        fun line(level: String, tag: String, msg: String, mark: Boolean = false) {
            shared?.append(level, tag, msg, mark)
        }

        /** `2024-05-01 10:20:30.456Z INFO  Tag: message` and a newline, in UTC. */
        fun format(ms: Long, level: String, tag: String, msg: String): String {
            val time = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT)
            time.timeInMillis = ms
            return String.format(Locale.ROOT, "%tF %<tT.%<tLZ %-5s %s: %s\n", time, level, tag, msg)
        }

        /**
         * Drops control characters other than tab and newline and, unless private values may be
         * shown, replaces IPv4 addresses with their LogPrivacy tag.
         */
        fun clean(text: String): String {
            val plain = controlPattern.replace(text, "")
            if (LogPrivacy.showPrivate) return plain
            return ipv4Pattern.replace(plain) { LogPrivacy.tag(it.value) }
        }

        /**
         * The last [cap] bytes at most, starting after a newline so no partial line leads; a tail
         * without any newline is returned as it is.
         */
        fun tailAtLine(bytes: ByteArray, cap: Int): ByteArray {
            if (bytes.size <= cap) return bytes
            val start = bytes.size - cap
            val newline = '\n'.code.toByte()
            if (bytes[start - 1] == newline) return bytes.copyOfRange(start, bytes.size)
            val next = (start until bytes.size).firstOrNull { bytes[it] == newline }
                ?: return bytes.copyOfRange(start, bytes.size)
            return bytes.copyOfRange(next + 1, bytes.size)
        }
    }
}
