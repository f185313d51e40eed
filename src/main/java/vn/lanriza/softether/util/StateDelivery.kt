/*
 * Paces state publication so each state stays visible for at least minGapMs (elapsed realtime).
 * decide hands out a sequence number with every state: Now when the gap has passed, else Later
 * with the wait. A delayed state is published only if claim finds its number still the newest,
 * so a later state always supersedes an earlier delayed one.
 */
package vn.lanriza.softether.util

class StateDelivery(private val minGapMs: Long = MIN_GAP_MS) {

    sealed class Decision {
        object Now : Decision()
        data class Later(val seq: Long, val delayMs: Long) : Decision()
    }

    private var seq = 0L
    private var deliveredAt: Long? = null

    @Synchronized
    fun decide(nowElapsed: Long): Decision {
        seq += 1
        val last = deliveredAt
        val wait = if (last == null) 0L else last + minGapMs - nowElapsed
        if (wait <= 0L) {
            deliveredAt = nowElapsed
            return Decision.Now
        }
        return Decision.Later(seq, wait)
    }

    /** True, and the state counts as delivered at [nowElapsed], when [seq] is still the newest. */
    @Synchronized
    fun claim(seq: Long, nowElapsed: Long): Boolean {
        if (seq != this.seq) return false
        deliveredAt = nowElapsed
        return true
    }

    companion object {
        const val MIN_GAP_MS = 500L
    }
}
