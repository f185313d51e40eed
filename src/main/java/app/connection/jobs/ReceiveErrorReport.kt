/*
 * Passes sessionId, the receive_error tag and the value 5 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports a receive error for the session. */
suspend fun ConnectionController.receiveErrorReport(sessionId: Long) {
    reportSessionError(sessionId, "receive_error", 5)
}
