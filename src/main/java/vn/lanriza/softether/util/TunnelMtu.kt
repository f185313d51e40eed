/*
 * Clamps the configured MTU, decides whether IPv6 fits, applies the value to a builder through a
 * callback with one fallback, and reports an extra only when the applied MTU differs from the
 * preference.
 */
package vn.lanriza.softether.util

/**
 * Single source of truth for the advertised interface MTU. The same clamped value
 * is applied to VpnService.Builder.setMtu; IPv6 requires at least 1280.
 */
object TunnelMtu {
	const val MIN = 500
	const val MAX = 1500
	const val IPV6_MIN = 1280

	/** Clamps the raw preference into the supported [MIN, MAX] range. */
	fun clamp(mtu: Int): Int = mtu.coerceIn(MIN, MAX)

	/** IPv6 needs the 1280-byte tunnel MTU; VpnService also rejects lower IPv6 MTUs. */
	fun withIpv6(mtu: Int): Boolean = mtu >= IPV6_MIN

	/**
	 * Applies [mtu] to a Builder via [setMtu] (VpnService.Builder::setMtu). A value the
	 * Builder rejects degrades to [IPV6_MIN] instead of throwing. Returns the MTU
	 * actually applied.
	 */
	inline fun applyToBuilder(mtu: Int, onRejected: (Throwable) -> Unit = {}, setMtu: (Int) -> Unit): Int {
		return try {
			// If setMtu throws IllegalArgumentException, IPV6_MIN is tried once with no second
			// catch, so a second rejection propagates to the caller.
			setMtu(mtu)
			mtu
		} catch (e: IllegalArgumentException) {
			onRejected(e)
			setMtu(IPV6_MIN)
			// E.g. if the builder rejects 600, 1280 is applied, and statusKey(600, 1280) then
			// yields "mtuApplied" to 1280.
			IPV6_MIN
		}
	}

	/** Status extra only when the applied MTU diverges from the preference. */
	fun statusKey(mtu: Int, applied: Int?): Pair<String, Int>? =
		if (applied != null && applied != mtu) "mtuApplied" to applied else null
}
