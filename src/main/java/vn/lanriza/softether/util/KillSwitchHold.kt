/*
 * When the kill-switch held marker may be cleared. The marker lets a restart bring a held block
 * back, so it is kept while the service holds a block and for requests that keep the kill switch.
 */
package vn.lanriza.softether.util

object KillSwitchHold {

    /** Turning the setting off clears the marker only when no block is held right now. */
    fun clearsMarkerOnSettingOff(held: Boolean): Boolean = !held

    /** An explicit request clears it; otherwise only a request that is not a system start does. */
    fun clearsMarkerOnRequest(explicit: Boolean, systemStart: Boolean): Boolean =
        explicit || !systemStart
}
