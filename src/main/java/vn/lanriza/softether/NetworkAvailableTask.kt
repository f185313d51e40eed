/*
 * Handles a network becoming available by passing it to the service as an underlying candidate,
 * either at once without capabilities or, on older Android, with capabilities it fetches itself.
 */
package vn.lanriza.softether

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

internal class NetworkAvailableTask(
    private val service: SoftEtherVpnService,
    private val network: Network,
) : Runnable {
    override fun run() {
        // When the service treats availability alone as enough, capabilities are skipped and null
        // is passed.
        if (service.treatAvailableAsCandidate) {
            service.onUnderlyingCandidate(network, null)
            return
        }
        // Before API 26 capabilities are read here instead of waiting for onCapabilitiesChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return
        // A missing manager or missing capabilities drops the event with no candidate reported.
        val cm: ConnectivityManager = service.connectivityManager() ?: return
        val capabilities: NetworkCapabilities = cm.getNetworkCapabilities(network) ?: return
        service.onUnderlyingCandidate(network, capabilities)
    }
}
