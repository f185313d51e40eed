/*
 * Holds immutable sent, received and reconnect counters, and recomputes both totals from the
 * stored fields on every read.
 */
package vn.lanriza.softether.controller

data class ConnectionStatistics(
    val bytesSent: Long,
    val bytesReceived: Long,
    val packetsSent: Long,
    val packetsReceived: Long,
    val reconnectAttempts: Int
) {
    val totalBytes: Long
        get() = bytesSent + bytesReceived

    val totalPackets: Long
        get() = packetsSent + packetsReceived
}
