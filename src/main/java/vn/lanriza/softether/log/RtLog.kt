/*
 * Forwards log calls to Android logcat and, for every level except verbose and trace, also to
 * RtFileLog with a level name. mark writes at INFO with an extra true flag. The Throwable
 * overloads fold a short trace into the file text through withThrowable and describe, while logcat
 * receives the throwable object itself. Each method returns logcat's result.
 */
package vn.lanriza.softether.log

import android.util.Log

object RtLog {

    /**
     * Verbose messages go to logcat only.
     */
    fun v(tag: String, msg: String): Int {
        return Log.v(tag, msg)
    }

    fun d(tag: String, msg: String): Int {
        RtFileLog.line("DEBUG", tag, msg)
        return Log.d(tag, msg)
    }

    fun i(tag: String, msg: String): Int {
        RtFileLog.line("INFO", tag, msg)
        return Log.i(tag, msg)
    }

    fun mark(tag: String, msg: String): Int {
        RtFileLog.line("INFO", tag, msg, true)
        return Log.i(tag, msg)
    }

    /** A per-frame or per-packet line: logcat only, not the file log. */
    fun trace(tag: String, msg: String): Int {
        return Log.d(tag, msg)
    }

    fun w(tag: String, msg: String): Int {
        RtFileLog.line("WARN", tag, msg)
        return Log.w(tag, msg)
    }

    fun e(tag: String, msg: String): Int {
        RtFileLog.line("ERROR", tag, msg)
        return Log.e(tag, msg)
    }

    fun w(tag: String, tr: Throwable?): Int {
        // Because the message is empty, the file line starts directly with the exception name.
        RtFileLog.line("WARN", tag, withThrowable("", tr))
        return Log.w(tag, tr)
    }

    fun d(tag: String, msg: String, tr: Throwable?): Int {
        RtFileLog.line("DEBUG", tag, withThrowable(msg, tr))
        return Log.d(tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable?): Int {
        RtFileLog.line("INFO", tag, withThrowable(msg, tr))
        return Log.i(tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable?): Int {
        RtFileLog.line("WARN", tag, withThrowable(msg, tr))
        return Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable?): Int {
        RtFileLog.line("ERROR", tag, withThrowable(msg, tr))
        return Log.e(tag, msg, tr)
    }

    /**
     * Folds a throwable and its `cause` chain (up to three levels, six `at`
     * frames each) into the message.
     */
    fun withThrowable(msg: String, tr: Throwable?): String {
        if (tr == null) return msg
        val sb = StringBuilder(msg)
        var t: Throwable? = tr
        var depth = 0
        // Walks at most three throwables: the given one and two causes.
        while (t != null && depth < 3) {
            // The first throwable is joined to the message with a space, and each cause starts its
            // own caused by line. With an empty message, nothing comes before the first name. For
            // example, msg send failed with an IOException caused by a SocketException gives send
            // failed IOException, six at lines, then caused by SocketException and its frames.
            if (sb.isNotEmpty()) sb.append(if (depth == 0) " " else "\ncaused by ")
            sb.append(describe(t))
            t.stackTrace.take(6).forEach { f ->
                sb.append("\nat ").append(f.className).append('.').append(f.methodName)
                    .append(':').append(f.lineNumber)
            }
            // Stops when a throwable names itself as its cause; longer cycles are cut off by the
            // depth limit.
            t = t.cause?.takeIf { it !== t }
            depth++
        }
        return sb.toString()
    }

    /**
     * The simple class name; the message is added only for the app's own
     * exception types (`vn.lanriza.` and `net.raldatia.`).
     */
    fun describe(t: Throwable): String {
        val name = t::class.java.name
        val qualified = name.startsWith("vn.lanriza.") || name.startsWith("net.raldatia.")
        val message = t.message
        // A null or empty message gives the simple name alone, even for the app's types. For
        // anonymous classes simpleName is empty.
        return if (qualified && !message.isNullOrEmpty()) {
            "${t::class.java.simpleName}: $message"
        } else {
            t::class.java.simpleName
        }
    }
}
