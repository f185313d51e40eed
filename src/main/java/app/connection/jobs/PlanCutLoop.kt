/*
 * Runs as a watchdog beside a connect attempt. Every 50 ms, while the controller is not yet
 * connected and the cut latch is open, it compares the time elapsed since startMs with the limit
 * from PlanWalk.cutLimitMs and cancels the native client once that limit is reached. The
 * serverAnswered flag it sets feeds into that limit. Only the attempt whose id wins the latch
 * issues the cancel.
 */
package app.connection.jobs

import android.os.SystemClock
import kotlinx.coroutines.delay
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.ConnectionState
import vn.lanriza.softether.plan.PlanWalk

/**
 * Polls every 50 ms while a connect attempt is still open and aborts it once the
 * plan's attempt window ([PlanWalk.cutLimitMs]) has elapsed.
 *
 * The loop runs until its coroutine is cancelled; it only acts while the controller
 * is not connected and the cut latch is still open.
 */
suspend fun ConnectionController.planCutLoop(
    startMs: Long,
    baseLimitMs: Long,
    planId: Long,
    rttMs: Long,
    cutAttemptId: Long
) {
    // The first check runs 50 ms after the loop starts, and each later check runs 50 ms after the
    // one before.
    delay(50)
    while (true) {
        if (state != ConnectionState.CONNECTED && cutLatch.isOpen()) {
            val connectedMs = SystemClock.elapsedRealtime() - startMs
            // Once the native send count reaches 4, the flag stays true for the rest of the
            // attempt, because this loop never clears it.
            if (!serverAnswered &&
                attemptGuard.withHandle(0) { handle -> client.nativeGetClientSendCount(handle) } >= 4
            ) serverAnswered = true
            // For example, if startMs was taken 9000 ms ago and the limit returned is 8000, then
            // connectedMs is 9000 and the attempt is cut.
            if (connectedMs >= PlanWalk.cutLimitMs(
                    serverAnswered,
                    relaxedCutLimit,
                    baseLimitMs,
                    planId,
                    rttMs
                )
            ) {
                // Only the attempt that wins the cut latch aborts the connection.
                if (cutLatch.tryCut(cutAttemptId)) {
                    RtLog.w(
                        "ConnectionController",
                        "Plan attempt window ended after $connectedMs ms " +
                            "(answered=$serverAnswered): aborting"
                    )
                    attemptGuard.withHandle(Unit) { handle -> client.nativeCancel(handle) }
                }
            }
        }
        // This delay is the loop's only suspension point, so cancelling the coroutine ends the
        // loop here.
        delay(50)
    }
}
