/*
 * Builds a connection controller with callbacks bound to this connection id, publishes it on the
 * service and connects. Results apply only while this id is still the service's active one.
 * Success marks the service connected, cancellation tears the controller down and stops the
 * service, and other failures record the error and stop the foreground service.
 */
package vn.lanriza.softether

import app.vpn.stop.ConnectionErrorCallback
import app.vpn.stop.ConnectionStateCallback
import app.vpn.stop.TrafficUpdateCallback
import java.util.concurrent.CancellationException
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ConnectionException

/**
 * Creates and connects the connection controller for the given connection id,
 * and handles user cancellation and connection failure.
 */
internal class ConnectTask(
    private val service: SoftEtherVpnService,
    private val config: ConnectionConfig,
    private val connectionId: Int,
) {
    suspend fun run() {
        try {
            val ctrl = ConnectionController(
                service,
                config,
                ConnectionStateCallback(service, connectionId, config),
                ConnectionErrorCallback(service, connectionId),
                TrafficUpdateCallback(service, connectionId),
            )
            // Set before connect so that the cancellation path can reach this controller through
            // service.controller and destroy its resources.
            service.controller = ctrl
            ctrl.connect()
            // A newer connection or a stop request during connect makes this result stale, so the
            // service is not marked connected.
            if (service.activeConnectionId != connectionId || service.stopRequested) {
                return
            }
            service.vpnConnected = true
            android.util.Log.d("SoftEtherVpnService", "VPN connection established")
        } catch (_: CancellationException) {
            // User-initiated cancellation — clean up, never report as error to UI
            if (service.activeConnectionId != connectionId) {
                return
            }
            android.util.Log.d("SoftEtherVpnService", "Connection cancelled by user")
            service.cancelledByUser = true
            try { service.controller?.destroyResources() } catch (e: Exception) {
                android.util.Log.e("SoftEtherVpnService", "Error destroying resources on cancel", e)
            }
            service.controller = null
            SoftEtherVpnService.publishStatus(
                "DISCONNECTED",
                "",
            )
            service.stopSelf()
        } catch (e: Exception) {
            // Reached only for failures other than cancellation, since CancellationException is
            // itself an Exception and is caught first above.
            if (service.activeConnectionId != connectionId) {
                return
            }
            android.util.Log.e("SoftEtherVpnService", "Failed to start VPN", e)
            SoftEtherVpnService.lastErrorMessage = e.message
            // The code stays null when the failure is not a ConnectionException.
            SoftEtherVpnService.lastErrorCode = (e as? ConnectionException)?.code
            service.cancelledByUser = false
            service.stopForegroundService(true)
        }
    }
}
