/*
 * Passes sessionId, the receive_exception tag and the value 5 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports a receive exception for the session. */
suspend fun ConnectionController.receiveExceptionReport(sessionId: Long) {
    reportSessionError(sessionId, "receive_exception", 5)
}
