/*
 * Tracks at most one open connection session and emits a single "session end" line for it, plus
 * "reconnect" lines in between. began records a ConnectionOpenEvent with the start time from
 * monoMs and sanitized lane, transport, server and peer. end, lost and requestEnded close the
 * session through finishSession, which sets lastCause and lastDetail. lost also opens a reconnect
 * phase; reconnect counts attempts in it, and a later end or requestEnded without a session closes
 * it.
 */
package vn.lanriza.softether.log

import app.log.ConnectionOpenEvent
import vn.lanriza.softether.util.LogPrivacy
import java.util.Locale

class SessionTracker(
    private val monoMs: () -> Long,
    private val emit: (String) -> Unit,
) {
    private var session: ConnectionOpenEvent? = null
    /**
     * Set once an end line has been logged; requestEnded without a session logs at most one line
     * until requestStarted or began clears it.
     */
    private var closed = false
    /**
     * True only between lost and the next endReconnect; reconnectAttempts holds the highest
     * attempt reported in that phase.
     */
    private var reconnecting = false
    private var reconnectAttempts = 0

    @Volatile var lastCause: String = "unknown"
        private set
    @Volatile var lastDetail: String? = null
        private set

    @Synchronized
    fun began(lane: String?, transport: String?, server: String?, peer: String?) {
        // A second began without an end first closes the old session with cause "unknown" and
        // detail "replaced", so its end line is still logged.
        if (session != null) {
            finishSession("unknown", "replaced")
        }
        session = ConnectionOpenEvent(
            monoMs(),
            word(lane),
            transportToken(transport),
            word(server),
            peerTag(peer),
        )
        closed = false
        reconnecting = false
    }

    @Synchronized
    fun requestStarted() {
        closed = false
        reconnecting = false
        // While a session is open the previous cause is kept; otherwise lastCause and lastDetail
        // reset for the new request.
        if (session == null) {
            lastCause = "unknown"
            lastDetail = null
        }
    }

    @Synchronized
    fun end(cause: String, detail: String? = null): Boolean {
        // Without a session, end only closes a pending reconnect phase and returns false; it never
        // logs a session end line.
        if (session == null) {
            endReconnect(cause)
            return false
        }
        finishSession(cause, detail)
        return true
    }

    @Synchronized
    fun isOpen(): Boolean = session != null

    @Synchronized
    fun lost(cause: String, detail: String? = null): Boolean {
        if (session == null) return false
        finishSession(cause, detail)
        reconnecting = true
        reconnectAttempts = 0
        return true
    }

    @Synchronized
    fun reconnect(attempt: Int, delay: Long, reason: String = lastCause) {
        if (reconnecting) {
            // maxOf keeps the count from dropping, so attempts 3 then 2 leave 3; attempts outside
            // a reconnect phase are logged but not counted.
            reconnectAttempts = maxOf(reconnectAttempts, attempt)
        }
        emit("reconnect attempt=$attempt delay=$delay reason=${cleanCause(reason)}")
    }

    @Synchronized
    fun requestEnded(cause: String, detail: String? = null) {
        if (session != null) {
            finishSession(cause, detail)
            return
        }
        // An open session takes priority, then a pending reconnect phase, then the closed flag;
        // only then is a zero-uptime line with "-" fields logged.
        if (endReconnect(cause)) return
        if (closed) return
        closed = true
        lastCause = cleanCause(cause)
        lastDetail = cleanDetail(detail).takeUnless { it == "-" }
        emit(line(lastCause, 0, "-", "-", "-", "-", detail))
    }

    private fun finishSession(cause: String, detail: String?) {
        val active = session ?: return
        session = null
        closed = true
        lastCause = cleanCause(cause)
        lastDetail = cleanDetail(detail).takeUnless { it == "-" }
        // Floored at zero if the clock reads earlier than the start, then truncated, so 2,999 ms
        // logs after=2s.
        val uptime = ((monoMs() - active.atMs).coerceAtLeast(0L)) / 1_000
        emit(
            line(
                cause = lastCause,
                uptimeSeconds = uptime,
                lane = active.lane,
                transport = active.transport,
                server = active.server,
                peer = active.peer,
                detail = detail,
            )
        )
    }

    /** Closes a pending reconnect phase; logs it unless it ended silently with the same cause. */
    private fun endReconnect(cause: String): Boolean {
        if (!reconnecting) return false
        reconnecting = false
        // For example, lost(c) followed by end(c) with no reconnect call in between logs nothing.
        if (reconnectAttempts == 0 && cleanCause(cause) == lastCause) return true
        emit("reconnect ended cause=${cleanCause(cause)} attempts=$reconnectAttempts")
        return true
    }

    companion object {
        private val invalidCharPattern = Regex("[^A-Za-z0-9_.:-]")
        /**
         * An optional leading "-", then 1 to 40 lowercase letters, digits or underscores; anything
         * else becomes "-".
         */
        private val detailPattern = Regex("^-?[a-z0-9_]{1,40}$")
        private val wordPattern = Regex("^[A-Za-z0-9_-]{1,32}$")

        fun line(
            cause: String,
            uptimeSeconds: Long,
            lane: String,
            transport: String,
            server: String,
            peer: String,
            detail: String?,
        ): String {
            val safeCause = cleanCause(cause)
            val safeDetail = cleanDetail(detail)
            return buildString {
                append("session end")
                append(" cause=").append(safeCause)
                append(" after=").append(uptimeSeconds).append("s")
                append(" lane=").append(lane)
                append(" transport=").append(transport)
                append(" server=").append(server)
                append(" peer=").append(peer)
                append(" detail=").append(safeDetail)
            }
        }

        fun cleanCause(cause: String?): String =
            if (cause in SessionEndCause.ALL) cause!! else "unknown"

        fun cleanDetail(detail: String?): String {
            // Trimmed and lowercased first, so " Auth_Fail " passes as "auth_fail", while a value
            // containing spaces gives "-".
            val value = detail?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return value.takeIf { detailPattern.matches(it) } ?: "-"
        }

        fun peerTag(peer: String?): String =
            if (peer.isNullOrEmpty()) "-"
            else LogPrivacy.tag(peer).removePrefix("peer ")

        fun token(value: String?): String =
            invalidCharPattern.replace(value?.trim().orEmpty(), "_")
                .ifEmpty { "-" }
                .take(64)

        /** Maps transport aliases to a canonical token; unknown values are sanitized. */
        fun transportToken(transport: String?): String {
            val value = transport?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return when (value) {
                "rudp",
                "rudp.udp",
                "rudp_udp",
                "rudp_direct" -> "rudp"
                "udp" -> "rudp"
                "icmp",
                "rudp.icmp",
                "rudp_icmp" -> "icmp"
                "wss",
                "wss_cdn",
                "cdnws" -> "cdnws"
                "dns",
                "rudp.dns",
                "rudp_dns" -> "dns"
                "" -> "-"
                else -> token(value)
            }
        }

        fun word(value: String?): String {
            val safe = value?.trim().orEmpty()
            // Values made only of digits are rejected too, so "1234" gives "-" while "lane1"
            // passes.
            return safe.takeIf { wordPattern.matches(it) && !safe.all { ch -> ch.isDigit() } } ?: "-"
        }
    }
}
