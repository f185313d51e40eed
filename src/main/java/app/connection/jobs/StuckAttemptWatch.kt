/*
 * Builds a StuckAttempt from the controller's interruptAttempt, a backoff schedule for the gaps
 * and interruptDelay for the waiting, then logs the count it returns. The shared releaseFlag is
 * passed as a lambda, so retryRelease reads its current value on every check.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.util.ReconnectSchedule
import vn.lanriza.softether.util.StuckAttempt
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps interrupting a stuck attempt, waiting by the backoff schedule in between, and logs how
 * many more interruptions it took until the attempt returned.
 */
internal class StuckAttemptWatch(
    private val controller: ConnectionController,
    private val logPrefix: String,
    private val releaseFlag: AtomicBoolean
) {
    suspend operator fun invoke() {
        // A fresh Backoff is built on each invoke, so no two watches share schedule state.
        val interruptions = StuckAttempt(
            { controller.interruptAttempt() },
            ReconnectSchedule.Backoff()::nextWaitMs,
            ::interruptDelay
        ).retryRelease { releaseFlag.get() }
        RtLog.w(
            "ConnectionController",
            "$logPrefix: the stuck attempt returned after $interruptions more interruptions"
        )
    }
}
