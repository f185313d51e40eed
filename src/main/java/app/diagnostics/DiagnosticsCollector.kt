/*
 * Gathers diagnostic sections from the engine log and from this process's logcat, and returns each
 * section as a map with source, name, data and a truncation flag. collectDiagnostics reads an
 * optional request map that picks the sources and sets a byte cap for each one, then adds one
 * section for every source that yields data. Logcat output comes from readProcessOutput, which
 * runs the command with a reader thread and gives up the result on a nonzero exit. That text then
 * passes through the engine log's cleaner and is cut to the cap at a line boundary.
 */
package app.diagnostics

import compat.ProcessCompat
import java.io.ByteArrayOutputStream
import tasks.TaskRunnable
import vn.lanriza.softether.log.RtFileLog

/**
 * Diagnostics collector - builds diagnostic bundles from engine logs and logcat.
 */
object DiagnosticsCollector {

    fun toSection(
        source: String, name: String, data: ByteArray, truncated: Boolean
    ): Map<String, Any> = mapOf(
        "source" to source,
        "name" to name,
        "data" to data,
        "truncated" to truncated
    )

    /**
     * Limits output to the given pid and the last 5000 lines. The extra -v format options are
     * added only when threadtimeSupported is true.
     */
    fun buildLogcatArgs(pid: Int, threadtimeSupported: Boolean): List<String> {
        return listOf("logcat", "-d", "--pid=" + pid, "-t", "5000") + (
        if (threadtimeSupported) listOf("-v", "threadtime", "-v", "year", "-v", "UTC", "-v", "zone")
        else emptyList<String>())
    }

    @JvmStatic
    fun collectDiagnostics(argsAny: Any?): ArrayList<Map<String, Any>> {
        val engine = RtFileLog.shared
        val callingPid = android.os.Process.myPid()
        val request = argsAny as? Map<*, *>
        // Unknown source names are dropped and duplicates are removed. An absent or non-list value
        // means both sources, while a list with no valid names gives an empty result.
        val reqSources: List<String>? = (request?.get("sources") as? List<*>)?.mapNotNull { it as? String }?.filter { it == "engine" || it == "logcat" }?.distinct()
        // Negative or non-numeric caps are ignored
        val capMap: Map<String, Int>? = (request?.get("cap") as? Map<*, *>)?.entries?.mapNotNull { (k, v) ->
            val key = k as? String
            val num = (v as? Number)?.toInt()
            if (key != null && num != null && num >= 0) key to num else null
        }?.toMap()

        val caps = capMap ?: emptyMap()
        val sources = reqSources ?: listOf("engine", "logcat")

        val sections = ArrayList<Map<String, Any>>()
        for (source in sources) {
            val section: Map<String, Any>? = when {
                source == "engine" -> {
                    if (engine != null) {
                        // The default caps are 4 MiB for the engine log and 1 MiB for logcat.
                        val cap = caps["engine"] ?: (4 * 1024 * 1024)
                        val tail = engine.onWriter(5000L, LogTailTask(engine, cap, 0)) as Pair<*, *>?
                        if (tail != null) {
                            val data = tail.first as ByteArray
                            val trunc = tail.second as Boolean
                            // An empty tail that is not truncated adds no section.
                            if (data.isNotEmpty() || trunc) {
                                toSection("engine", "engine.log", data, trunc)
                            } else null
                        } else null
                    } else null
                }
                source == "logcat" -> {
                    val cap = caps["logcat"] ?: (1 * 1024 * 1024)
                    val args = buildLogcatArgs(callingPid, true)
                    var bytes = readProcessOutput(args)
                    if (bytes == null) {
                        // Retry without the format options
                        bytes = readProcessOutput(buildLogcatArgs(callingPid, false))
                    }
                    if (bytes != null) {
                        val text = bytes.toString(Charsets.UTF_8)
                        val cleaned = RtFileLog.shared?.cleanText(text) ?: RtFileLog.clean(text)
                        val cleanedBytes = cleaned.toByteArray(Charsets.UTF_8)
                        val capped = RtFileLog.tailAtLine(cleanedBytes, cap)
                        // Truncation is judged on the cleaned bytes, not on the raw logcat output.
                        val truncated = cleanedBytes.size > cap
                        toSection("logcat", "logcat.txt", capped, truncated)
                    } else null
                }
                else -> null
            }
            if (section != null) sections.add(section)
        }
        return sections
    }

    fun readProcessOutput(args: List<String>): ByteArray? {
        val p = try {
            ProcessBuilder(args).redirectErrorStream(true).start()
        } catch (_: Throwable) {
            return null
        }
        val sink = ByteArrayOutputStream()
        val t = Thread(TaskRunnable(p, 5, sink), "diag-logcat")
        t.isDaemon = true
        t.start()
        val finished = try {
            ProcessCompat.awaitExit(p)
        } catch (_: Throwable) {
            false
        }
        // A process that did not exit in time, or whose wait threw, is destroyed before the code
        // joins the reader thread, which it waits on for at most one second.
        if (!finished) {
            p.destroy()
        }
        t.join(1000L)
        // Only a confirmed nonzero exit returns null. A timed-out process still returns whatever
        // partial output was captured, and empty output returns null.
        return if (finished && try { p.exitValue() != 0 } catch (_: Throwable) { false }) {
            null
        } else {
            synchronized(sink) { if (sink.size() > 0) sink.toByteArray() else null }
        }
    }
}
