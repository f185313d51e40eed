/*
 * Handles loss of a network by dropping it from the tracked set, asking the policy what to do next
 * and applying that step.
 */
package vn.lanriza.softether

import android.net.Network

import vn.lanriza.softether.log.RtLog

internal class NetworkLostTask(
    private val network: Network,
    private val service: SoftEtherVpnService,
) : Runnable {
    override fun run() {
        val id = network.hashCode().toLong()
        // Read before onLost, because the policy may stop reporting this network as current
        // afterwards.
        val wasCurrent = service.networkPolicy.isCurrent(id)
        service.underlyingNetworks.onGone(id)
        val decision = service.networkPolicy.onLost(id)
        if (wasCurrent) {
            RtLog.d("SoftEtherVpnService", "Network lost")
            // The controller is told only when the lost network was the one in use.
            service.controller?.onNetworkChanged(false)
        }
        service.applyNetworkStep(decision)
    }
}
