/*
 * Sums up the device's networks for networkMetered: the underlying network (not a VPN, with
 * internet) ranked validated first, then active, then not cellular, and its flags as a map.
 */
package app.context

import app.diagnostics.ChainedComparator
import app.diagnostics.NetworkCandidate
import app.diagnostics.ValidatedComparator

object NetworkSummarizer {
    /** The best underlying network, or null when there is none. */
    fun summarize(candidates: List<NetworkCandidate>): NetworkCandidate? =
        candidates.filter { !it.vpn && it.internet }
            .sortedWith(ChainedComparator(ChainedComparator(ValidatedComparator(), 0), 1))
            .firstOrNull()

    /** Known values only: no network leaves the network fields out, an unknown saver too. */
    fun toMap(best: NetworkCandidate?, dataSaver: Boolean?): Map<String, Any?> = buildMap {
        put("version", 1L)
        if (best != null) {
            put("metered", !best.notMetered)
            best.roaming?.let { put("roaming", it) }
            put("validated", best.validated)
            put(
                "transport", when {
                    best.wifi -> "wifi"
                    best.cellular -> "cellular"
                    best.ethernet -> "ethernet"
                    else -> "other"
                }
            )
        }
        dataSaver?.let { put("dataSaver", it) }
    }
}
