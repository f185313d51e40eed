/*
 * Polls the native state every 50 ms and forwards intermediate states to the controller, never
 * CONNECTED or DISCONNECTED. It ends on stop, a zero handle, any exception, or once the controller
 * itself reaches CONNECTED, DISCONNECTING or DISCONNECTED.
 */
package app.monitor

import kotlinx.coroutines.delay
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.model.ConnectionState

/** Polls the native connection state and forwards intermediate states to the controller. */
internal class StatePollLoop(private val controller: ConnectionController) {

    suspend fun run() {
        var lastStateChangeTime = 0L
        val debounceInterval = 100L

        while (!controller.stopped.get() && controller.nativeHandle != 0L) {
            try {
                val nativeState = controller.mapNativeState(controller.nativeClient.nativeGetState(controller.nativeHandle))

                if (nativeState != null &&
                    nativeState != ConnectionState.DISCONNECTED &&
                    nativeState != ConnectionState.CONNECTED &&
                    nativeState != controller.currentState
                ) {
                    val nowTime = System.currentTimeMillis()
                    // Starting from 0 lets the first change through. After a change at 1000 ms, a
                    // new state read at 1050 ms is dropped, but it is read again on the next poll
                    // and forwarded at about 1100 ms.
                    if (nowTime - lastStateChangeTime >= debounceInterval) {
                        controller.updateState(nativeState)
                        lastStateChangeTime = nowTime
                    }
                }

                if (controller.currentState == ConnectionState.CONNECTED ||
                    controller.currentState == ConnectionState.DISCONNECTING ||
                    controller.currentState == ConnectionState.DISCONNECTED
                ) {
                    break
                }

                delay(50)
            } catch (_: Exception) {
                break
            }
        }
    }
}
