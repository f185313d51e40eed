package app.traffic

import vn.lanriza.softether.SoftEtherTrafficSnapshot
import vn.lanriza.softether.util.TrafficSnapshotMailbox

/** Owns latest-traffic-snapshot consume dispatch. */
internal class TrafficFlushLoop(private val mailbox: TrafficSnapshotMailbox) {
    suspend fun run() {
        for (ignored in mailbox.signal) {
            // Several signals may map to one snapshot. Later signals find null and are skipped, so
            // each snapshot is consumed at most once.
            val snapshot: SoftEtherTrafficSnapshot = mailbox.latest.getAndSet(null) ?: continue
            try {
                mailbox.consume(snapshot)
            } catch (_: Exception) {
                // A failing consumer must not stop the loop.
            }
        }
    }
}
