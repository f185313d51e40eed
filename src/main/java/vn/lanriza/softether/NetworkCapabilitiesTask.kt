/*
 * Forwards a network's changed capabilities to the service as an underlying candidate.
 */
package vn.lanriza.softether

import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkCapabilitiesTask(
    private val service: SoftEtherVpnService,
    private val network: Network,
    private val capabilities: NetworkCapabilities,
) : Runnable {
    override fun run() {
        service.onUnderlyingCandidate(network, capabilities)
    }
}
