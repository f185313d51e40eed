/*
 * With a delay of 0 the check is requested at once, and its reason sets it apart from the DHCP
 * triggers.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/** Asks the controller to check again at once, with reason `default_network`. */
internal class DefaultNetworkCheck(private val controller: ConnectionController) {
    suspend operator fun invoke() {
        controller.scheduleCheck(0, "default_network")
    }
}
