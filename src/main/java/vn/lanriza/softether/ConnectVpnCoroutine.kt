/*
 * Runs one connect attempt for one session: it waits for the prior native session to be released,
 * builds a ConnectionController with state, error and traffic handlers, installs it only while the
 * session is still live, and then connects. Before touching shared service state, each step checks
 * that service.generation still equals sessionId, so a superseded attempt returns quietly.
 * Cancellation tears down the active controller and reports DISCONNECTED, while any other failure
 * is stored in static error fields and ends the service through endWithError.
 */
package vn.lanriza.softether

import app.walk.ControllerAssigner
import app.walk.ConnectErrorHandler
import app.walk.StateHandler
import app.walk.TrafficHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ConnectionException
import java.util.concurrent.CancellationException

class ConnectVpnCoroutine(val service: SoftEtherVpnService, val controller: ConnectionController?, val sessionId: Int, val config: ConnectionConfig, val systemStart: Boolean) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Wait for the previous native session to be released before
            // starting a new one.
            val released = service.awaitPriorReleasedCancellable(controller, 3000L)
            // A timeout is only logged, so the new session may start while the old one is still
            // being released.
            if (!released) {
                RtLog.w("SoftEtherVpnService",
                    "The previous native session was not released in 3000 ms; connecting anyway")
            }

            // Bail out if cancelled during the wait.
            scope.ensureActive()
            // A newer attempt may have replaced this session during the wait, and returning here
            // leaves all service state to it.
            if (service.generation != sessionId || !service.establishGuard.isLive(sessionId)) return

            val stateRelay = StateHandler(service, sessionId, config, 1)
            val errorBridge = ConnectErrorHandler(service, sessionId, config)
            val trafficBridge = TrafficHandler(service, sessionId, 1)
            val newController = ConnectionController(
                service,
                config,
                stateRelay,
                errorBridge,
                trafficBridge,
                sessionId
            )

            val stillCurrent =
                service.establishGuard.runIfLive(
                    sessionId,
                    ControllerAssigner(service, newController, 1)
                )
            if (!stillCurrent) {
                // The session is no longer live, so the new controller was not
                // assigned: mark it cancelled and skip connect().
                newController.markCancelled()
                return
            }
            newController.systemStart = systemStart
            newController.connect()

            // The session may have been replaced or stopped while connect() ran, so connected is
            // set only when neither happened.
            if (service.generation == sessionId && !service.stopping) {
                service.connected = true
                RtLog.d("SoftEtherVpnService", "VPN connection established")
            }
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Exception catch, because CancellationException is
            // itself an Exception; cancellations during a stop or of a superseded session are
            // ignored.
            if (service.generation == sessionId && !service.stopping) {
                RtLog.d("SoftEtherVpnService", "Connection cancelled by user")
                service.cancelledByUser = true

                val ctrl = service.controller
                try {
                    // A failure here is only logged, so the state reset below still runs.
                    ctrl?.destroyResources()
                } catch (ex: Exception) {
                    RtLog.e("SoftEtherVpnService", "Error destroying resources on cancel", ex)
                }
                service.controller = null
                // Keep the cancelled controller for later cleanup.
                if (ctrl != null) service.staleController = ctrl
                service.setState("DISCONNECTED")
                service.releaseResources()
            }
        } catch (e: Exception) {
            // A failure from a superseded attempt is dropped so that it cannot overwrite the newer
            // session's error or state.
            if (service.generation != sessionId) return
            RtLog.e("SoftEtherVpnService", "Failed to start VPN", e)
            SoftEtherVpnService.lastErrorMessage = e.message
            // The code is null for any exception other than ConnectionException, which leaves
            // contractCode only the message and the proxy flag.
            SoftEtherVpnService.lastErrorCode = if (e is ConnectionException) e.code else null
            // End the connect attempt with the contract error code.
            service.cancelledByUser = false
            service.endWithError(
                config.disconnectKillSwitch,
                service.contractCode(SoftEtherVpnService.lastErrorCode, SoftEtherVpnService.lastErrorMessage, config.proxyHost.isNotEmpty())
            )
        }
    }
}
