/*
 * Refreshes and logs the session's traffic counters once a second until a stop is requested or the
 * controller reaches disconnected or error, and returns quietly when cancelled.
 */
package app.connection.jobs

import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.ConnectionState

/**
 * Logs the session's byte and packet counters once a second while connected.
 */
suspend fun ConnectionController.statsLogger() {
    var sessionLoopCount = 0L
    try {
        // The exit conditions are checked only after each tick's work, so a stop that comes during
        // the delay still allows one more tick.
        while (!stopped.get() &&
            state != ConnectionState.DISCONNECTED &&
            state != ConnectionState.ERROR
        ) {
            delay(1000)
            // Ticks where the controller is not connected neither refresh the stats nor advance
            // the sample count.
            if (isConnected()) {
                refreshStats()
                val s = nativeStats
                // Log at debug level once every 60 samples, at trace level otherwise.
                val sentBytes = bytesSent.get()
                val sentPkts = packetsSent.get()
                val recvBytes = bytesReceived.get()
                val recvPkts = packetsReceived.get()
                // UDP details are added only when native stats exist and report it enabled. When
                // nativeStats is null, no suffix is added.
                val rudpInfo = if (s?.rudpEnabled == true) {
                    " udp(up=${s.rudpActive} rx=${s.rudpRxPackets} susp=${s.rudpDataSuspended})"
                } else ""
                val msg = "Stats: sent=${sentBytes} bytes ($sentPkts pkts), " +
                    "received=${recvBytes} bytes ($recvPkts pkts)$rudpInfo"
                // The counter starts at 0, so the first connected sample is logged at debug level,
                // then samples 60, 120 and so on.
                if (sessionLoopCount % 60L == 0L) {
                    RtLog.d("ConnectionController", msg)
                } else {
                    RtLog.trace("ConnectionController", msg)
                }
                sessionLoopCount++
            }
        }
    } catch (_: CancellationException) {
    }
}
