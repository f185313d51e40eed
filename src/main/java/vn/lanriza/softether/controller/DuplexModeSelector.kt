package vn.lanriza.softether.controller

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.monitor.NetworkType
import vn.lanriza.softether.model.ConnectionConfig

/**
 * Decides whether the connection should run in full-duplex or half-duplex mode.
 *
 * [resolve] only auto-selects full-duplex when the device is multi-core, has ample RAM,
 * and sits on a strong link (Wi-Fi or strong cellular). Anything weaker, or any failure
 * while probing the device, falls back to half-duplex.
 *
 * A manual override ([ConnectionConfig.fullDuplex] != null) always wins over auto-detection.
 */
object DuplexModeSelector {

    private const val TAG = "DuplexModeSelector"
    private const val MIN_CORES = 4
    /**
     * 4 GiB is 4,294,967,296 bytes; the 4L keeps this in Long and avoids Int overflow.
     */
    private const val MIN_TOTAL_RAM_BYTES = 4L * 1024 * 1024 * 1024
    /**
     * Compared against linkUpstreamBandwidthKbps, so strong cellular means at least 10 Mbps
     * upstream.
     */
    private const val STRONG_CELLULAR_BW_KBPS = 10_000

    /**
     * @return `true` for full-duplex, `false` for half-duplex.
     */
    fun resolve(context: Context, config: ConnectionConfig): Boolean {
        // A manual setting returns before any system service is queried.
        config.fullDuplex?.let {
            Log.d(TAG, "Duplex override=$it (manual)")
            return it
        }
        val cores = Runtime.getRuntime().availableProcessors()
        // If the memory query throws, totalRam becomes 0, which fails the RAM threshold and forces
        // half-duplex.
        val totalRam = runCatching {
            val mi = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            mi.totalMem
        }.getOrDefault(0L)
        val network = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                caps == null -> NetworkType.UNKNOWN
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // counts as Wi-Fi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    caps.linkUpstreamBandwidthKbps >= STRONG_CELLULAR_BW_KBPS -> NetworkType.CELLULAR_STRONG
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR_WEAK
                else -> NetworkType.UNKNOWN
            }
        }.getOrDefault(NetworkType.UNKNOWN)

        val capable = cores >= MIN_CORES && totalRam >= MIN_TOTAL_RAM_BYTES
        val goodLink = network == NetworkType.WIFI || network == NetworkType.CELLULAR_STRONG
        val result = capable && goodLink
        // Integer division truncates, so 3.7 GiB logs as totalMemGB=3.
        Log.d(TAG, "Duplex auto: cores=$cores totalMemGB=${totalRam / (1024 * 1024 * 1024)} " +
            "network=$network => fullDuplex=$result (capability=$capable linkStrong=$goodLink)")
        return result
    }

    /** The config's explicit choice, else full duplex, with no probing of the device. */
    fun fullDuplex(config: ConnectionConfig): Boolean = config.fullDuplex ?: true
}
