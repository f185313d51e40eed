/*
 * Logs traffic counters once a second while the controller is connected, after a one-second
 * initial wait. Each pass asks the controller to refresh stats, then reads its native stats and
 * its byte and packet counters. It ends when the controller is stopped, disconnected or in error,
 * or when cancelled during a wait or a refresh.
 */
package app.monitor

import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.model.ConnectionState

/** Periodic stats logging loop. */
internal class StatsLogLoop(private val controller: ConnectionController) {

    suspend fun run() {
        if (controller.stopped.get() ||
            controller.currentState == ConnectionState.DISCONNECTED ||
            controller.currentState == ConnectionState.ERROR
        ) return

        try {
            delay(1000)
        } catch (_: CancellationException) {
            return
        }

        while (true) {
            // Only cancellation is caught here; any other exception from refreshing or reading
            // stats propagates out of run.
            try {
                if (controller.isConnected()) {
                    controller.refreshStats()
                    val stats = controller.nativeStats
                    val sent = controller.bytesSent.get()
                    val sentPkts = controller.packetsSent.get()
                    val received = controller.bytesReceived.get()
                    val receivedPkts = controller.packetsReceived.get()
                    // The UDP part is added only when native stats exist and report rudpEnabled;
                    // otherwise the log line ends after the packet counts.
                    val udpInfo = if (stats != null && stats.rudpEnabled) {
                        " udp(up=${stats.rudpActive} rx=${stats.rudpRxPackets} susp=${stats.rudpDataSuspended})"
                    } else ""
                    android.util.Log.d(
                        "ConnectionController",
                        "Stats: sent=$sent bytes ($sentPkts pkts), received=$received bytes ($receivedPkts pkts)$udpInfo",
                    )
                }
            } catch (_: CancellationException) {
                return
            }

            if (controller.stopped.get() ||
                controller.currentState == ConnectionState.DISCONNECTED ||
                controller.currentState == ConnectionState.ERROR
            ) return

            try {
                delay(1000)
            } catch (_: CancellationException) {
                return
            }
        }
    }
}
