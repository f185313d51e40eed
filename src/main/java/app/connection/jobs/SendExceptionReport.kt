/*
 * Passes sessionId, the send_exception tag and the value 5 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports a send exception for the session. */
suspend fun ConnectionController.sendExceptionReport(sessionId: Long) {
    reportSessionError(sessionId, "send_exception", 5)
}
