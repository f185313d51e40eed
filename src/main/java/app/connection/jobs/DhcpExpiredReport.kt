/*
 * Passes sessionId, the dhcp_expired tag and the value 4 on to reportSessionError.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Reports an expired DHCP lease for the session. */
suspend fun ConnectionController.dhcpExpiredReport(sessionId: Long) {
    reportSessionError(sessionId, "dhcp_expired", 4)
}
