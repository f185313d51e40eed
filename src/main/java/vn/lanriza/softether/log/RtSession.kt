/*
 * Links session events to a SessionTracker and to link sampling. began, end and requestEnded also
 * start or stop RtLink's periodic samples; the other calls only forward to the tracker.
 */
package vn.lanriza.softether.log

import android.os.SystemClock

object RtSession {

    /**
     * The tracker times sessions on the elapsed-realtime clock RtLink's samples use, and tracker
     * messages go out as marked RtSession log lines and to RtLink.
     */
    val tracker = SessionTracker(
        monoMs = {
            SystemClock.elapsedRealtime()
        },
        emit = { msg -> RtLog.mark("RtSession", msg); RtLink.onSessionLine(msg) },
    )

    /**
     * The tracker is told first; RtLink.sessionUp then queues an up sample and restarts the ticks.
     */
    fun began(lane: String?, transport: String?, server: String?, peer: String?) {
        tracker.began(lane, transport, server, peer)
        RtLink.sessionUp()
    }

    fun lost(cause: String, detail: String? = null) = tracker.lost(cause, detail)

    /**
     * Stops link sampling whatever the tracker returns, then hands back the tracker's Boolean.
     */
    fun end(cause: String, detail: String? = null): Boolean {
        val first = tracker.end(cause, detail)
        RtLink.requestEnded()
        return first
    }

    fun reconnect(attempt: Int, delayMs: Long) = tracker.reconnect(attempt, delayMs)

    fun requestStarted() = tracker.requestStarted()

    fun requestEnded(outcome: String, detail: String? = null) {
        tracker.requestEnded(outcome, detail)
        RtLink.requestEnded()
    }
}
