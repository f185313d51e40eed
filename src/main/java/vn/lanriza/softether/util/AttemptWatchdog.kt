/*
 * Times one connect attempt. After timeoutMs on the shared "connect-watchdog" thread, onExpire
 * runs unless the watchdog was cancelled first; cancel runs onCancel once, on the same thread, so
 * the two callbacks never overlap. Both bodies are in WatchdogTask (kind 0 expire, 1 cancel).
 */
package vn.lanriza.softether.util

import app.diagnostics.NamedDaemonThreadFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import vpn.control.WatchdogTask

class AttemptWatchdog(
    timeoutMs: Long,
    @JvmField val onExpire: () -> Unit,
    @JvmField val onCancel: () -> Unit,
) {
    /** Set by the first cancel; expiry reads it and never sets it. */
    @JvmField val fired = AtomicBoolean(false)

    private val expiry: ScheduledFuture<*> =
        scheduler.schedule(WatchdogTask(this, 0), timeoutMs, TimeUnit.MILLISECONDS)

    /** Stops a pending expiry and runs onCancel, at most once however often it is called. */
    fun cancel() {
        expiry.cancel(false)
        scheduler.execute(WatchdogTask(this, 1))
    }

    companion object {
        val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(NamedDaemonThreadFactory(4))
    }
}
