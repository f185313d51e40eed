/*
 * Tears the session down through teardownWithReport, passing true, sessionId, the
 * keepalive_timeout reason and the liveness_30s detail.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

// Keep-alive timeout: hands the liveness timeout of the session to the controller.
suspend fun ConnectionController.keepaliveTimeoutReport(sessionId: Long) {
    teardownWithReport(true, sessionId, "keepalive_timeout", "liveness_30s")
}
