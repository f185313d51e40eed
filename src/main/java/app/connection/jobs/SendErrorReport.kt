/*
 * Passes sessionId, the send_error tag and the value 5 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports a send error for the session. */
suspend fun ConnectionController.sendErrorReport(sessionId: Long) {
    reportSessionError(sessionId, "send_error", 5)
}
