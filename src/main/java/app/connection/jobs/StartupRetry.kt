/*
 * Sets CONNECTING before logging and waiting, so the state already reads connecting for the whole
 * wait. The value returned is whatever the controller's backoffWait gives back.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.ConnectionState

/**
 * After a system start found nothing on its first pass: marks the connection as connecting,
 * logs it and waits the given time before the next pass.
 */
internal class StartupRetry(private val controller: ConnectionController) {
    suspend operator fun invoke(delayMs: Long): Any? {
        controller.setState(ConnectionState.CONNECTING)
        RtLog.w(
            "ConnectionController",
            "System start: the first pass found nothing; walking again in $delayMs ms"
        )
        // The result passes through untyped as Any? for the caller to inspect.
        return controller.backoffWait.await(delayMs)
    }
}
