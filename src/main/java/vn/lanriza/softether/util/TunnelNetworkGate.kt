/*
 * Blocks the calling thread while it polls a usability probe, stopping when the probe passes, the
 * thread is cancelled or the timeout elapses, and returns the outcome with the time spent.
 * isTunnelNetwork is a pure predicate that such a probe can call.
 */
package vn.lanriza.softether.util

import android.os.SystemClock

/**
 * Waits for the protected TUN network to become usable before the native engine
 * starts, bounded by a timeout and a cancellation check.
 */
internal object TunnelNetworkGate {
	const val TIMEOUT_MS = 2000L
	const val POLL_MS = 25L

	data class Result(val usable: Boolean, val waitedMs: Long)

	/**
	 * Pure helper: a network counts as the tunnel when it has VPN transport and, if a
	 * TUN address is known, its link addresses contain it.
	 */
	fun isTunnelNetwork(hasTransportVpn: Boolean, addresses: List<String>, tunAddress: String?): Boolean {
		if (!hasTransportVpn) return false
		/**
		 * An unknown or empty TUN address accepts any network with VPN transport.
		 */
		return tunAddress.isNullOrEmpty() || addresses.contains(tunAddress)
	}

	/**
	 * Polls [usable] until true or the timeout/cancellation fires. If [usable] throws,
	 * the network is treated as usable.
	 */
	fun await(
		timeoutMs: Long = TIMEOUT_MS,
		pollMs: Long = POLL_MS,
		nowMs: () -> Long = { SystemClock.elapsedRealtime() },
		sleep: (Long) -> Unit = { Thread.sleep(it) },
		cancelled: () -> Boolean = { Thread.currentThread().isInterrupted },
		usable: () -> Boolean,
	): Result {
		val start = nowMs()
		while (true) {
			// A probe that throws ends the wait as if the network were usable.
			val ok = try {
				usable()
			} catch (_: Exception) {
				true
			}
			val waited = nowMs() - start
			if (ok) return Result(true, waited)
			// Success is checked before the timeout, so a probe that passes right at the deadline
			// still reports usable.
			if (cancelled() || waited >= timeoutMs) return Result(false, waited)
			// Each sleep is capped by the remaining time and is at least 1 ms; e.g. with 1990 of
			// 2000 ms waited, it sleeps 10 ms instead of 25.
			sleep(pollMs.coerceAtMost(timeoutMs - waited).coerceAtLeast(1L))
		}
	}
}
