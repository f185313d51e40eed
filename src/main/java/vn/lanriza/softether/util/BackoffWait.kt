package vn.lanriza.softether.util

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A cancellable wait shared between a backoff-sleeping waiter and those that may cut it short.
 *
 * One waiter at a time; `await` parks until the timeout elapses or [wake] is called, whichever
 * comes first, and reports which. All members are safe from any thread, so every field is
 * guarded by [lock].
 */
internal class BackoffWait {
    private val lock = Any()
    private var waiter: CompletableDeferred<Unit>? = null

    /** Parks until [timeoutMillis] elapses; returns true when woken by [wake], false on timeout. */
    suspend fun await(timeoutMillis: Long): Boolean {
        val current = CompletableDeferred<Unit>()
        synchronized(lock) { waiter = current }
        try {
            return withTimeoutOrNull(timeoutMillis.coerceAtLeast(0)) { current.await() } != null
        } finally {
            synchronized(lock) { if (waiter === current) waiter = null }
        }
    }

    /** True while a waiter is parked. */
    val isWaiting: Boolean get() = synchronized(lock) { waiter != null }

    /** Wakes the parked waiter, if any; returns whether one was parked. */
    fun wake(): Boolean = synchronized(lock) { waiter?.complete(Unit) ?: false }
}
