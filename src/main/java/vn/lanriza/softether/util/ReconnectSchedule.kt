/*
 * Computes reconnect timing and target choice. baseMs and delayMs turn an attempt step into an
 * exponentially growing wait, shortened by jitter. order arranges endpoints so the one that just
 * failed comes first in its group. Backoff keeps a step and an attempt counter under one lock;
 * each attempt call takes a delay and a counter value from next, then uses the counter to pick
 * primary or fallback, or to index into an endpoint list.
 */
package vn.lanriza.softether.util

import kotlin.math.floor
import vn.lanriza.softether.model.ServerEndpoint

object ReconnectSchedule {
    /**
     * Growth from FIRST_MS is 1000, 2000, 4000 up to 128000 at step 7; step 8 would give 256000,
     * so it is clamped to CAP_MS.
     */
    const val FIRST_MS: Long = 1_000
    const val CAP_MS: Long = 180_000
    const val JITTER_DIVISOR: Int = 5

    /** The next connect attempt: when to make it and which endpoint address to use. */
    data class Attempt(val delayMs: Long, val host: String, val port: Int)

    /** Like [Attempt], but with the endpoint picked from an ordered endpoint list. */
    data class EndpointAttempt(val delayMs: Long, val endpoint: ServerEndpoint)

    /**
     * `[direct…, relay…]` round-robin: direct endpoints first (declaration order), relay appended
     * unless [directOnly]. If there are no direct endpoints, only the relay list is returned.
     * [last] (the endpoint that just failed) moves to the FRONT of whichever group contains it;
     * a group that doesn't contain it stays as-is. Matching uses [ServerEndpoint] equality.
     */
    fun order(
        endpoints: List<ServerEndpoint>,
        last: ServerEndpoint?,
        directOnly: Boolean = false,
    ): List<ServerEndpoint> {
        /**
         * Example: [A, B direct, R relay] with last = B gives [B, A, R]; with last = R it gives
         * [A, B, R], because only the relay group contains R.
         */
        val direct = endpoints.filter { !it.isRelay }
        val relay = endpoints.filter { it.isRelay }
        if (direct.isEmpty()) return moveFront(last, relay)
        val directOrdered = moveFront(last, direct)
        if (directOnly) return directOrdered
        return directOrdered + moveFront(last, relay)
    }

    // Puts [last] first and drops its first occurrence from the rest of [list].
    private fun moveFront(last: ServerEndpoint?, list: List<ServerEndpoint>): List<ServerEndpoint> =
        if (last == null || last !in list) list else listOf(last) + (list - last)

    /**
     * Base wait before attempt [step] (0-indexed): doubles from [FIRST_MS], clamped to [CAP_MS].
     * Once the cap is reached it stays there.
     */
    fun baseMs(step: Int): Long {
        // The loop stops doubling once the cap is reached, so a large step costs at most a few
        // iterations and v never overflows.
        var v = FIRST_MS
        for (k in 0 until step) {
            if (v >= CAP_MS) break
            v *= 2
        }
        return if (v >= CAP_MS) CAP_MS else v
    }

    /**
     * Jittered delay for [step]: the base minus up to 1/[JITTER_DIVISOR] drawn from [fraction]∈[0,1).
     * Jitter only shortens, so a delay never exceeds [CAP_MS].
     * NaN or negative [fraction] counts as 0; values of 1 or more are clamped just below 1.
     */
    fun delayMs(step: Int, fraction: Double): Long {
        val base = baseMs(step)
        // Example: step 2 gives base 4000 and fraction 0.5 gives floor(4000 * 0.5 / 5) = 400, so
        // the delay is 3600. The result is always more than 4/5 of the base.
        val f = if (fraction.isNaN() || fraction < 0.0) 0.0 else if (fraction >= 1.0) 0.999_999 else fraction
        return base - floor(base.toDouble() * f / JITTER_DIVISOR).toLong()
    }

    /**
     * Two-stage dial parity: on the primary while the pair-step `(seq / 2) % 2 == 0` — so the
     * fallback gets two tries after every two primary tries. With no fallback, always primary.
     */
    fun onPrimary(seq: Int, hasFallback: Boolean): Boolean =
        !hasFallback || (seq / 2) % 2 == 0

    /**
     * Per-connection backoff engine: `delay → host → port` in [attempt]; [reset] clears both the
     * backoff step and the attempt counter, [restartBackoff] only the backoff step.
     * [jitter] supplies the jitter fraction and is injectable so tests can pin the delay sequence.
     */
    class Backoff(private val jitter: () -> Double = { Math.random() }) {
        // step stops growing at the first value whose base reaches the cap (8), so it stays small
        // however many retries happen.
        private var step: Int = 0
        // counter keeps counting across restartBackoff and goes back to zero only in reset.
        private var counter: Long = 0

        /**
         * The delay and host/port of one attempt: the delay comes from [next], and the attempt
         * counter from the same call picks primary or fallback via [onPrimary].
         */
        fun attempt(
            primary: String,
            primaryPort: Int,
            fallback: String,
            fallbackPort: Int,
        ): Attempt {
            val (delay, seq) = next()
            // seq % 4 keeps the Long counter within Int range. Counters 0 and 1 go to the primary
            // and 2 and 3 to the fallback. An empty fallback string means there is no fallback.
            return if (onPrimary((seq % 4).toInt(), fallback.isNotEmpty())) {
                Attempt(delay, primary, primaryPort)
            } else {
                Attempt(delay, fallback, fallbackPort)
            }
        }

        /** The delay and endpoint of one attempt, cycling through [order] by the attempt counter. */
        fun attempt(order: List<ServerEndpoint>): EndpointAttempt {
            val (delay, seq) = next()
            // order must be non-empty, because a zero size makes the modulo throw.
            return EndpointAttempt(delay, order[(seq % order.size).toInt()])
        }

        /**
         * `delay → counter` in one step under the lock: the next wait and the attempt counter
         * (post-incremented) as a pair.
         */
        @Synchronized
        fun next(): Pair<Long, Long> {
            // Both steps run under the same monitor, so concurrent callers never pair one caller's
            // delay with another caller's counter. The nested synchronized call re-enters the lock
            // this thread already holds.
            val delay = nextWaitMs()
            return Pair(delay, counter++)
        }

        @Synchronized
        fun nextWaitMs(): Long {
            val s = step
            // The delay uses the step from before the increment, so the first call waits at most
            // FIRST_MS.
            if (baseMs(s) < CAP_MS) step++
            return delayMs(s, jitter())
        }

        /** Starts over at [FIRST_MS] with the attempt counter back at zero. */
        @Synchronized
        fun reset() { step = 0; counter = 0 }

        // Restarts the backoff step without resetting the attempt counter.
        @Synchronized fun restartBackoff() { step = 0 }
    }
}
