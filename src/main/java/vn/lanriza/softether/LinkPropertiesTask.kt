/*
 * Records the MTU of the network in use and tells the controller when it changes.
 */
package vn.lanriza.softether

import android.net.LinkProperties
import android.net.Network
import android.os.Build

internal class LinkPropertiesTask(
    private val network: Network,
    private val service: SoftEtherVpnService,
    private val linkProperties: LinkProperties,
) : Runnable {
    override fun run() {
        // Networks are tracked by their hash code.
        val id = network.hashCode().toLong()
        // The MTU is read only on API 29 and later; on earlier releases underlyingMtu is left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (service.networkPolicy.isCurrent(id)) {
                val mtu = linkProperties.mtu
                val old = service.underlyingMtu
                service.underlyingMtu = mtu
                // An old value of 0 is treated as unset, so the first reading is only stored: 0
                // then 1500 is silent, while 1500 then 1400 triggers a resize.
                if (old != 0 && mtu != old) {
                    service.controller?.sizeNetworkChanged()
                }
            }
        }
    }
}
