/*
 * Picks which TUN handle to keep when the tunnel is rebuilt, closing the superseded one and
 * reporting whether a handle still captures traffic.
 */
package vn.lanriza.softether.util

/**
 * Fail-closed VPN TUN replacement. The stale fd is closed before the new one is kept.
 * When the TUN is required, a `null` replacement is a failure and the old fd is kept.
 * Returns the fd to keep, the failure flag, and whether traffic is blocked by a TUN.
 */
internal object TunReplacement {
	/**
	 * @param required When `true` a `null` replacement is a failure; `false` closes the
	 * old fd and returns no failure.
	 */
	fun <T : Any> replace(required: Boolean, old: T?, replacement: T?, close: (T) -> Unit): Result<T> {
		if (replacement == null && required) {
			// The old handle stays open and current, so traffic stays blocked whenever an old
			// handle existed.
			return Result(current = old, failed = true, blocking = old != null)
		}
		// The identity check keeps a handle from being closed when it is passed as its own
		// replacement.
		if (old != null && old !== replacement) {
			try { close(old) } catch (_: Exception) {} // stale fd must be closed before the new one is used
		}
		return Result(current = replacement, failed = false, blocking = replacement != null)
	}

	data class Result<T : Any>(val current: T?, val failed: Boolean, val blocking: Boolean)
}
