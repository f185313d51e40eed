/*
 * Repeats a plan walk after a connection loss. It runs first, then calls again after each backoff
 * delay while the walk ends with an outcome that PlanWalk.retriesAfterLoss accepts. Any other
 * result is returned at once, and a connection also resets the backoff. networkChanged calls
 * restartBackoff on the same schedule.
 */
package vn.lanriza.softether.plan

import vn.lanriza.softether.util.ReconnectSchedule

class PlanRecovery(
    private val sleep: suspend (Long) -> Boolean,
    private val backoff: ReconnectSchedule.Backoff = ReconnectSchedule.Backoff(),
    private val log: (String) -> Unit = {},
    private val onAttempt: (Int, Long) -> Unit = { _, _ -> },
) {

    suspend fun afterLoss(first: suspend () -> WalkResult, again: suspend () -> WalkResult): WalkResult {
        onAttempt(1, 0L)
        var result = first()
        var attempt = 1
        while (true) {
            if (result is WalkResult.Connected) { backoff.reset(); return result }
            val ended = result as? WalkResult.Ended
            if (ended == null || !PlanWalk.retriesAfterLoss(ended.outcome)) return result
            val (delayMillis, replay) = backoff.next()
            log("replay ${replay + 1} ended ${ended.outcome} (${ended.errorCode}); walking again in $delayMillis ms")
            attempt++
            onAttempt(attempt, delayMillis)
            // A true result from sleep is only logged; either way the walk runs again.
            if (sleep(delayMillis)) log("a new network: walking again now")
            result = again()
        }
    }

    fun networkChanged() { backoff.restartBackoff() }
}
