/*
 * Same shape as DhcpOtherAddressCheck: a delay set at construction, passed unchanged to
 * scheduleCheck on every invoke.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Asks the controller to check again after the given delay, with reason `dhcp_nak`. */
internal class DhcpNakCheck(
    private val controller: ConnectionController,
    private val delayMs: Long
) {
    suspend operator fun invoke() {
        controller.scheduleCheck(delayMs, "dhcp_nak")
    }
}
