/*
 * Keeps the kill-switch block's TUN descriptor open after the session is gone, so traffic stays
 * blocked, and records it in the held marker (error code and server hosts) so a restart can bring
 * the block back. lift closes it and, when asked, clears the marker.
 */
package vn.lanriza.softether.util

import vn.lanriza.softether.log.RtLog

class HeldBlock<T : Any>(
    private val marker: KillSwitchHeldMarker,
    private val release: (T) -> Unit,
) {
    private var tun: T? = null

    /** The label of the block held now, or null. */
    @Volatile
    var label: String? = null
        private set

    val isHeld: Boolean
        @Synchronized get() = tun != null

    /** Takes over [tun]; a block held before is released. The marker is written best-effort. */
    @Synchronized
    fun hold(tun: T, label: String, details: Map<String, List<String>>) {
        val old = this.tun
        this.tun = tun
        this.label = label
        if (old != null && old !== tun) releaseQuietly(old)
        try {
            marker.write(KillSwitchHeldMarker.Held(label, details))
        } catch (e: Exception) {
            RtLog.w("HeldBlock", "could not write the held marker", e)
        }
    }

    /** Closes the held block; false when none was held. */
    @Synchronized
    fun lift(clearMarker: Boolean): Boolean {
        val held = tun ?: return false
        tun = null
        label = null
        releaseQuietly(held)
        if (clearMarker) {
            try {
                marker.clear()
            } catch (e: Exception) {
                RtLog.w("HeldBlock", "could not clear the held marker", e)
            }
        }
        return true
    }

    private fun releaseQuietly(held: T) {
        try {
            release(held)
        } catch (e: Exception) {
            RtLog.w("HeldBlock", "releasing the held block failed", e)
        }
    }
}
