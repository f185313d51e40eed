/*
 * Each round sleeps for a newly asked wait and then checks done again before interrupting, so an
 * attempt that finishes during the sleep is not interrupted.
 */
package vn.lanriza.softether.util

/**
 * Sleep/interrupt retry loop for a stuck attempt.
 */
class StuckAttempt(
    private val interrupt: () -> Unit,
    private val nextWaitMs: () -> Long,
    private val sleep: suspend (Long) -> Unit,
) {

    /** Loops until [done]; returns the number of interrupts issued. */
    suspend fun retryRelease(done: () -> Boolean): Int {
        var interrupts = 0
        while (!done()) {
            sleep(nextWaitMs())
            if (done()) break
            interrupt()
            interrupts++
        }
        return interrupts
    }

}
