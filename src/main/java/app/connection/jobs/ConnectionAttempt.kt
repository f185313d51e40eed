/*
 * Picks between a connect and a single reconnect by mode, and turns a thrown attempt into a
 * failure value instead of an exception.
 */
package app.connection.jobs

import app.monitor.ConnectionTarget
import attempt.AttemptFailure
import attempt.AttemptResult
import attempt.AttemptRunner
import kotlin.coroutines.cancellation.CancellationException
import vn.lanriza.softether.controller.ConnectionController

/** Mode 0 connects to the target; any other mode reconnects to it once. */
internal class ConnectionAttempt(
    private val controller: ConnectionController,
    private val target: ConnectionTarget,
    private val mode: Int
) {
    suspend operator fun invoke() {
        // Only exactly 0 connects; 1, 2 and -1 all take the reconnectOnce branch.
        when (mode) {
            0 -> controller.connect(target)
            else -> controller.reconnectOnce(target)
        }
    }
}

/**
 * Runs an attempt and pairs its result with `true`. If the attempt throws, the result is a
 * failure holding the throwable and the runner's current count; a cancellation is rethrown.
 */
internal suspend fun asyncAttempt(runner: AttemptRunner): Pair<AttemptResult, Boolean> {
    val result = try {
        runner.attempt(true)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // The count is read after the throw, so it gives the runner's state at the moment of
        // failure.
        AttemptFailure(cause, runner.counter().count())
    }
    return Pair(result, true)
}
