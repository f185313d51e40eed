/*
 * Keeps one shared instance each of three memory objects, each built lazily around a store on the
 * application context, and derives hashed keys that identify the current underlying network. The
 * three accessors use double-checked locking on this object with volatile fields, so concurrent
 * first calls still create a single instance. key and fragKey read the link properties of a chosen
 * network and return "unknown" when data is missing or any exception is thrown.
 */
package vn.lanriza.softether.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.security.MessageDigest

object RudpBulkNetwork {
    @Volatile
    private var bulkMemory: RudpBulk.Memory? = null
    @Volatile
    private var serverMemory: SizeNegotiation.ServerMemory? = null
    @Volatile
    private var fragmentMemory: SizeNegotiation.FragMemory? = null

    /**
     * The first read skips the lock once the instance exists. The second check inside synchronized
     * stops two threads that both saw null from each building an instance. The store is given the
     * application context rather than the caller's context.
     */
    fun memory(context: Context): RudpBulk.Memory {
        bulkMemory?.let { return it }
        synchronized(this) {
            bulkMemory?.let { return it }
            return RudpBulk.Memory(RudpBulkMemoryStore(context.applicationContext)).also {
                bulkMemory = it
            }
        }
    }

    /**
     * Same double-checked pattern as memory, guarded by the same lock.
     */
    fun sizeServers(context: Context): SizeNegotiation.ServerMemory {
        serverMemory?.let { return it }
        synchronized(this) {
            serverMemory?.let { return it }
            return SizeNegotiation.ServerMemory(ServerMemoryStore(context.applicationContext)).also {
                serverMemory = it
            }
        }
    }

    /**
     * Same double-checked pattern again, sharing the lock with the other two accessors.
     */
    fun fragMemory(context: Context): SizeNegotiation.FragMemory {
        fragmentMemory?.let { return it }
        synchronized(this) {
            fragmentMemory?.let { return it }
            return SizeNegotiation.FragMemory(FragMemoryStore(context.applicationContext)).also {
                fragmentMemory = it
            }
        }
    }

    fun key(context: Context, preferredNetwork: Network? = null): String {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Without a given network, the active one is used only when it is not a VPN
            val network = preferredNetwork
                ?: connectivityManager.activeNetwork
                ?.takeIf { candidate ->
                    val caps = connectivityManager.getNetworkCapabilities(candidate)
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
                }
            // No preferred network plus an absent or VPN active network leaves this null, which
            // leads to "unknown".
            val linkProperties = network?.let { connectivityManager.getLinkProperties(it) }
            val address = linkProperties
                ?.linkAddresses
                ?.firstOrNull { it.address is Inet4Address }
            val gateway = linkProperties
                ?.routes
                ?.firstOrNull { route ->
                    route.isDefaultRoute && route.gateway is Inet4Address
                }
                ?.gateway
                ?.hostAddress
            if (linkProperties == null || address == null || gateway == null) {
                "unknown"
            } else sha256Hex(
                linkProperties.interfaceName + "|" +
                    address.address.hostAddress + "/" + address.prefixLength + "|" +
                    gateway
            )
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * A coarser key that leaves out the local address. A new address on the same interface and
     * gateway keeps the same key.
     */
    fun fragKey(context: Context, preferredNetwork: Network? = null): String {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Without a given network, the active one is used only when it is not a VPN
            val network = preferredNetwork
                ?: connectivityManager.activeNetwork
                ?.takeIf { candidate ->
                    val caps = connectivityManager.getNetworkCapabilities(candidate)
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
                }
            val linkProperties = network?.let { connectivityManager.getLinkProperties(it) }
            val gateway = linkProperties
                ?.routes
                ?.firstOrNull { route ->
                    route.isDefaultRoute && route.gateway is Inet4Address
                }
                ?.gateway
                ?.hostAddress
            val ifname = linkProperties?.interfaceName
            // An empty interface name is treated like a missing one.
            if (ifname.isNullOrEmpty() || gateway == null) {
                "unknown"
            } else {
                sha256Hex("$ifname|$gateway")
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * The string is hashed as UTF-8 bytes. Each of the 32 digest bytes is printed as two lowercase
     * hex digits, with negative bytes shown unsigned, giving 64 characters.
     */
    private fun sha256Hex(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
