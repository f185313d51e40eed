/*
 * Passes sessionId, the tun_error tag and the value 5 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports a tun error for the session. */
suspend fun ConnectionController.tunErrorReport(sessionId: Long) {
    reportSessionError(sessionId, "tun_error", 5)
}
