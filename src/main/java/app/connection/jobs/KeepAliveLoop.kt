/*
 * Runs a maintenance tick once a second while the session is connected. Each tick polls the DHCP
 * renewal plan, sends a native keep-alive, updates and checks the KeepAliveManager's liveness, and
 * then checks whether the session has ended. renewState and nativeState are refs shared with the
 * caller, so the active renew job and the disabled native keep-alive carry over from one tick to
 * the next. Terminal reports are launched on scope rather than awaited, so the loop can break at
 * once and still reach keepAlive.stop().
 */
package app.connection.jobs

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vn.lanriza.softether.client.protocol.KeepAliveManager
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.util.DhcpRenewPlan

/**
 * Background keep-alive and DHCP-renewal loop for one session, run once a second.
 *
 *  - DHCP renewal: while [running] is set and a [DhcpRenewPlan] exists, a renew task is
 *    launched when the plan asks for one, never while a previous renew job is still active.
 *    An expired lease reports `dhcp_expired` and ends the loop.
 *  - Native keep-alive: sent through the native guard; if the JNI symbol is missing it is
 *    disabled for the rest of the session.
 *  - Liveness: when [KeepAliveManager.isConnectionDead] reports a dead peer, a keep-alive
 *    timeout is reported and the loop ends.
 *
 * The loop also ends when the controller is no longer connected or a stop was requested.
 * The [KeepAliveManager] is stopped when the loop ends normally or is cancelled.
 */
suspend fun ConnectionController.keepAliveLoop(
    running: AtomicBoolean,
    renewPlan: DhcpRenewPlan?,
    renewState: Ref.ObjectRef<Job?>,
    nativeState: Ref.BooleanRef,
    sessionId: Long,
    keepAlive: KeepAliveManager
) {
    try {
        // If the controller is already disconnected or stopping when this starts, the loop never
        // runs, but keepAlive is still stopped.
        if (isConnected() && !stopped.get()) {
            // The first tick waits a full second, so nothing is sent the moment the loop starts.
            delay(1000)

            while (true) {
                // Only one renew job runs at a time. The plan is polled only when there is no
                // previous job or that job has finished, so a slow renew delays the next poll
                // instead of overlapping it.
                if (running.get() && renewPlan != null &&
                    renewState.element.let { it == null || !it.isActive }
                ) {
                    // The plan is polled with monotonic elapsed time, so changes to the wall clock
                    // do not shift renewals.
                    val action = renewPlan.poll(SystemClock.elapsedRealtime())
                    when (action) {
                        is DhcpRenewPlan.Action.Send -> {
                            // The job is stored in the shared ref so that later ticks see it while
                            // it is still active.
                            renewState.element = scope.launch {
                                dhcpRenewTask(renewPlan, action, sessionId, running)
                            }
                        }

                        DhcpRenewPlan.Action.Expired -> {
                            RtLog.w(
                                "ConnectionController",
                                "Session lost: DHCP lease expired without a renewal ACK " +
                                    "(${renewPlan.failedAttempts} requests unanswered), " +
                                    "reconnecting for a fresh lease"
                            )
                            // The report runs in its own coroutine on scope, so breaking out of
                            // the loop does not stop it.
                            scope.launch { dhcpExpiredReport(sessionId) }
                            break
                        }

                        DhcpRenewPlan.Action.Wait -> Unit
                    }
                }

                // Native keep-alive heartbeat
                if (!nativeState.element) {
                    // Only UnsatisfiedLinkError is handled here. Once it is caught, nativeState
                    // stays true and every later tick skips the native call.
                    try {
                        attemptGuard.withHandle(-1, sessionId) { handle ->
                            client.nativeSendKeepaliveAll(handle)
                        }
                    } catch (e: UnsatisfiedLinkError) {
                        // Native library lacks this JNI symbol: disable it for this session.
                        nativeState.element = true
                        RtLog.w(
                            "ConnectionController",
                            "nativeSendKeepaliveAll unavailable, native keep-alive disabled for this session",
                            e
                        )
                    }
                }
                // Drive the decision so the Kotlin manager's stats stay current.
                if (keepAlive.shouldSendKeepAlive()) keepAlive.recordSent()
                // Detect a silently-dead tunnel (peer stopped sending).
                if (keepAlive.isConnectionDead()) {
                    // The logged gap is read from keepAlive.stats at the moment the dead
                    // connection is detected.
                    RtLog.e(
                        "ConnectionController",
                        "Session lost: liveness timeout, no peer data for " +
                            "${keepAlive.stats.timeSinceLastReceive()} ms " +
                            "(limit 30000 ms)"
                    )
                    // The keep-alive timeout report is launched rather than awaited, so the break
                    // runs right away and the manager is stopped below.
                    scope.launch { keepaliveTimeoutReport(sessionId) }
                    break
                }

                // This check runs before the delay. A session that ends during the delay still
                // gets one more renew poll and keep-alive before the loop exits here.
                if (!isConnected() || stopped.get()) break
                delay(1000)
            }
        }
    } catch (_: CancellationException) {
    }
    // This line is reached after a break, when the loop body was skipped, or when the delay was
    // cancelled, because the CancellationException is swallowed above.
    keepAlive.stop()
}
