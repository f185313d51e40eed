/*
 * The delay is fixed when the object is built, so repeated invokes all schedule the same wait;
 * only the reason differs from DhcpNakCheck.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Asks the controller to check again after the given delay, with reason `dhcp_other_address`. */
internal class DhcpOtherAddressCheck(
    private val controller: ConnectionController,
    private val delayMs: Long
) {
    suspend operator fun invoke() {
        controller.scheduleCheck(delayMs, "dhcp_other_address")
    }
}
