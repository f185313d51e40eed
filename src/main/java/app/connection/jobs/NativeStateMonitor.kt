/*
 * Copies the native client's progress into the controller state while a connection is being set
 * up, polling every 50 ms. Only intermediate states are copied. Connected and disconnected are
 * left to the controller's own state machine, and polling ends once that reaches connected,
 * disconnecting or disconnected.
 */
package app.connection.jobs

import kotlinx.coroutines.delay
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.model.ConnectionState

/**
 * Polls the native connection state every 50 ms for UI status display.
 *
 * Intermediate native states are mapped to [ConnectionState] and emitted at most once
 * per 100 ms. Polling stops once the controller's state is connected, disconnecting or
 * disconnected, when a stop was requested, when the native handle is gone, or on any
 * exception.
 */
suspend fun ConnectionController.nativeStateMonitor() {
    // Starting at 0 means the first intermediate state is emitted at once.
    var lastStateEmitMs = 0L
    while (!stopped.get() && nativeHandle != 0L) {
        try {
            // Map the native state only for live UI display, rate-limited to one update per 100 ms.
            val native = mapNativeState(client.nativeGetState(nativeHandle))
            if (native != null && native != ConnectionState.DISCONNECTED && native != ConnectionState.CONNECTED && native != state) {
                val nowMs = System.currentTimeMillis()
                // For example, a change seen at 1040 ms after an emit at 1000 ms is dropped, and
                // it is picked up on a later poll if it still differs from state.
                if (nowMs - lastStateEmitMs >= 100L) {
                    setState(native)
                    lastStateEmitMs = nowMs
                }
            }
            // Stop polling after the kotlin state machine reached a terminal state.
            if (state == ConnectionState.CONNECTED ||
                state == ConnectionState.DISCONNECTING ||
                state == ConnectionState.DISCONNECTED
            ) break
            delay(50)
        } catch (_: Exception) {
            // Any exception, including one from the native call, ends the monitoring without
            // logging.
            break
        }
    }
}
