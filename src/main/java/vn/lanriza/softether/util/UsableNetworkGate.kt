/*
 * Tracks the underlying networks by id with whether each can carry the tunnel, so a plan can ask
 * whether any network is usable now, or wait for one (GateCheck kind 1: any recorded network
 * usable).
 */
package vn.lanriza.softether.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

class UsableNetworkGate {
    private val lock = Any()

    /** Network id -> usable; guarded by lock. */
    @JvmField val states = HashMap<Long, Boolean>()

    /** Bumped on every change so waiters check again. */
    private val version = MutableStateFlow(0L)

    /** Records what is known of network [id]. */
    fun onState(id: Long, usable: Boolean) {
        synchronized(lock) { states[id] = usable }
        version.update { it + 1 }
    }

    /** Forgets network [id], which is gone. */
    fun onGone(id: Long) {
        synchronized(lock) { states.remove(id) }
        version.update { it + 1 }
    }

    /** Whether at least one recorded network is usable. */
    fun usable(): Boolean = synchronized(lock) { states.values.any { it } }

    /** Waits up to [timeoutMs] for a usable network; true once there is one. */
    suspend fun await(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs.coerceAtLeast(0L)) { waitUntil { usable() } } != null

    private suspend fun waitUntil(check: () -> Boolean) {
        version.first { check() }
    }
}
