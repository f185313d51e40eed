/*
 * Turns one poll over the TUN descriptor and the wake pipe into a verdict for the TUN reader.
 * Readable data comes first, so bytes still queued when the descriptor hangs up are read before
 * the error is seen; then an error on the TUN; then a wake byte; anything else is a timeout.
 */
package vn.lanriza.softether.util

/** What one wait on the TUN descriptor ended with. */
enum class TunWait { TIMEOUT, READABLE, WOKEN, ERROR }

object TunReadLoop {

    /** The platform's poll flag values (OsConstants), passed in so the verdict stays plain logic. */
    class PollBits(val pollIn: Int, val pollErr: Int, val pollHup: Int, val pollNval: Int) {
        val failure: Int get() = pollErr or pollHup or pollNval
    }

    fun classify(numReady: Int, tunRevents: Int, wakeRevents: Int, bits: PollBits): TunWait = when {
        numReady <= 0 -> TunWait.TIMEOUT
        tunRevents and bits.pollIn != 0 -> TunWait.READABLE
        tunRevents and bits.failure != 0 -> TunWait.ERROR
        wakeRevents != 0 -> TunWait.WOKEN
        else -> TunWait.TIMEOUT
    }
}
