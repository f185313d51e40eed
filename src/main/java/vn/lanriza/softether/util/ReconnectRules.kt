/*
 * Small rules of the reconnect paths: whether a failed first pass may be tried again, whether a
 * sessions_limit answer still falls in the grace after the app's own session, and what happens
 * when an interrupted attempt does not end.
 */
package vn.lanriza.softether.util

object ReconnectRules {

    /**
     * How long after a loss (or a logged-in failure) a sessions_limit answer is taken as the
     * server still holding the app's own previous session rather than a real device limit.
     */
    const val OWN_SESSION_GRACE_MS = 60_000L

    /** What to do when an attempt has not ended after being interrupted. */
    enum class HardDeadline {
        /** Give up: mark the controller stopped and report a timeout with code 7. */
        REPORT_TIMEOUT,

        /** Keep interrupting it again on the back-off, with no other attempt meanwhile. */
        REINTERRUPT,
    }

    /** A failed first pass is retried while retries are on, unless the account has ended. */
    fun firstPassRetries(retrying: Boolean, accountEnd: Boolean): Boolean = retrying && !accountEnd

    /** True from [startMs] (monotonic) until [OWN_SESSION_GRACE_MS] later; never without a start. */
    fun withinOwnSessionGrace(startMs: Long?, nowMs: Long): Boolean =
        startMs != null && nowMs >= startMs && nowMs - startMs < OWN_SESSION_GRACE_MS
}
