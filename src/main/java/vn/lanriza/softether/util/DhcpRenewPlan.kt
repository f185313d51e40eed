/*
 * When to renew the tunnel's DHCP lease, on the elapsed-realtime clock. As in RFC 2131, renewal
 * starts at half the lease (RENEW) and turns to REBIND at seven eighths; an unanswered request is
 * repeated after half the time left to the next boundary, at least a minute apart. At the end of
 * the lease without an ACK the plan reports Expired.
 */
package vn.lanriza.softether.util

class DhcpRenewPlan(leaseSeconds: Long, nowElapsed: Long) {

    enum class Phase { RENEW, REBIND }

    sealed class Action {
        data class Send(val phase: Phase) : Action()
        object Expired : Action()
        object Wait : Action()
    }

    private var renewAt = 0L
    private var rebindAt = 0L
    private var expiresAt = 0L
    private var nextSendAt = 0L

    /** Requests sent since the last ACK that got no answer. */
    @Volatile
    var failedAttempts: Int = 0
        private set

    init {
        acked(leaseSeconds, nowElapsed)
    }

    @Synchronized
    fun poll(nowElapsed: Long): Action {
        if (nowElapsed >= expiresAt) return Action.Expired
        if (nowElapsed < nextSendAt) return Action.Wait
        val phase = if (nowElapsed >= rebindAt) Phase.REBIND else Phase.RENEW
        val boundary = if (phase == Phase.REBIND) expiresAt else rebindAt
        nextSendAt = nowElapsed + maxOf((boundary - nowElapsed) / 2, MIN_RETRY_MS)
        return Action.Send(phase)
    }

    /** An ACK: the lease starts again from [nowElapsed]. */
    @Synchronized
    fun acked(leaseSeconds: Long, nowElapsed: Long) {
        val leaseMs = leaseSeconds.coerceAtLeast(MIN_LEASE_SECONDS) * 1_000
        renewAt = nowElapsed + leaseMs / 2
        rebindAt = nowElapsed + leaseMs * 7 / 8
        expiresAt = nowElapsed + leaseMs
        nextSendAt = renewAt
        failedAttempts = 0
    }

    /** A request that got no ACK. */
    @Synchronized
    fun unanswered() {
        failedAttempts += 1
    }

    companion object {
        const val MIN_RETRY_MS = 60_000L
        const val MIN_LEASE_SECONDS = 120L
    }
}
