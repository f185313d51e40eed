/*
 * Holds the address, mask, gateway, DNS servers and lease values from DHCP.
 */
package vn.lanriza.softether.client

data class DhcpResult(
    val assignedIp: String,
    val subnetMask: String,
    val gateway: String,
    val dnsServer: String,
    val dnsServer2: String,
    val leaseTime: Int,
    val prefixLength: Int
)
