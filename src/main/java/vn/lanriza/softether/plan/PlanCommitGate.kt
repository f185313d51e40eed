/*
 * Packs a three-state gate and an epoch counter into one AtomicLong, so callers can move the gate
 * out of OPEN exactly once per epoch with a single compare-and-set. Both tryCut and tryCommit
 * expect a word whose low two bits are zero. The first of them to succeed wins, and the other
 * fails until reset starts the next epoch.
 */
package vn.lanriza.softether.plan

import java.util.concurrent.atomic.AtomicLong

/**
 * OPEN/CUT/COMMITTED gate packed into a single AtomicLong:
 *   bits 0-1: state (0=OPEN, 1=CUT, 2=COMMITTED)
 *   bits 2-63: epoch (increments on each reset)
 */
class PlanCommitGate {
    companion object {
        const val OPEN = 0
        const val CUT = 1
        const val COMMITTED = 2
    }

    /**
     * Starts at 0, which is OPEN in epoch 0; for example, CUT in epoch 3 is stored as (3 shl 2) or
     * 1 = 13.
     */
    private val state = AtomicLong(0)

    /**
     * The current epoch, stored above the 2-bit state.
     */
    val epoch: Long
        get() = state.get() shr 2

    /**
     * Returns true if current state is CUT.
     */
    fun isCut(): Boolean = (state.get() and 3L) == CUT.toLong()

    /**
     * Returns true if current state is OPEN.
     */
    fun isOpen(): Boolean = (state.get() and 3L) == OPEN.toLong()

    /**
     * Atomically transition OPEN → CUT. Returns true on success.
     * Only succeeds while the gate is OPEN in [expectedEpoch].
     */
    fun tryCut(expectedEpoch: Long = epoch): Boolean =
        state.compareAndSet(expectedEpoch shl 2, CUT.toLong() or (expectedEpoch shl 2))

    /**
     * Atomically transition OPEN → COMMITTED in the current epoch. Returns true on success.
     */
    fun tryCommit(): Boolean {
        // The epoch is read once and used for both values, so if reset runs before the CAS, the
        // CAS fails rather than committing the new epoch.
        val epoch = this.epoch
        return state.compareAndSet(
            epoch shl 2,
            COMMITTED.toLong() or (epoch shl 2)
        )
    }

    /**
     * Reset to OPEN with incremented epoch. Returns the new epoch.
     */
    fun reset(): Long {
        // Only the epoch survives, so a CUT or COMMITTED gate becomes OPEN again.
        val newEpoch = (state.get() shr 2) + 1
        state.set(newEpoch shl 2)
        return newEpoch
    }

    /**
     * Tries to cut once [elapsed] reaches [kLimit], then returns whether the gate is CUT.
     */
    fun cutOrOver(elapsed: Long, kLimit: Long): Boolean {
        // The result of tryCut is ignored and isCut gives the answer, so a gate cut earlier still
        // returns true while a COMMITTED gate returns false.
        if (elapsed >= kLimit) {
            tryCut()
        }
        return isCut()
    }
}
