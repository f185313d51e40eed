/*
 * Records link-quality samples of the device's non-VPN network and writes each one as a marked log
 * line through RtLog. attach stores the application context and a supplier of the underlying
 * Network. networkChanged, onSessionLine, sessionUp and recordSample do nothing until then,
 * because each returns early while appContext is null. Samples run on one daemon scheduler thread:
 * once at sessionUp and then every 60 seconds, on network changes the activity gate allows, and on
 * the first reconnect attempt. read builds each LinkSample, recordSample keeps it as lastSample,
 * and a session end line logs how old that sample is.
 */
package vn.lanriza.softether.log

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.SystemClock
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object RtLink {

    /**
     * Serves as both the first delay and the gap between tick samples, in seconds. With
     * scheduleWithFixedDelay the gap runs from the end of one sample to the start of the next.
     */
    private const val INTERVAL_SEC = 60L

    /**
     * There is a single thread, so queued samples run one at a time in submission order. The
     * thread is a daemon, so it never keeps the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "RtLink").apply { isDaemon = true }
    }

    /**
     * Null until attach. While it is null, networkChanged, onSessionLine, sessionUp and
     * recordSample all return without sampling.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Supplies the network to sample. When it returns null, read chooses a network itself.
     */
    @Volatile private var networkProvider: () -> Network? = { null }
    /**
     * Holds the most recent successful sample, so the session end line can report its age.
     */
    @Volatile private var lastSample: LinkSample? = null

    private val activity = LinkActivity()

    private var sampleTask: ScheduledFuture<*>? = null

    /**
     * Must be called before any sampling happens. Only the application context is kept, so the
     * object holds no shorter-lived context.
     */
    fun attach(ctx: Context, underlying: () -> Network?) {
        appContext = ctx.applicationContext
        networkProvider = underlying
    }

    /**
     * Stops periodic sampling and resets the network supplier, but keeps appContext. Later samples
     * still run, and read then picks the network itself.
     */
    fun detach() = synchronized(this) {
        networkProvider = { null }
        activity.requestEnded()
        // cancel(false) lets a sample that is already running finish.
        sampleTask?.cancel(false)
        sampleTask = null
    }

    /**
     * Samples only when activity.sampleNetworkChange() returns true. The read runs on the
     * scheduler thread, not on the caller's thread.
     */
    fun networkChanged() {
        if (appContext == null) return
        if (activity.sampleNetworkChange()) scheduler.execute { recordSample("network") }
    }

    /**
     * Reacts to session log lines by their prefix; any other line is ignored.
     */
    fun onSessionLine(line: String) {
        if (appContext == null) return
        when {
            line.startsWith("session end ") -> {
                // Takes the lock so that the cancel and clear cannot interleave with sessionUp
                // replacing sampleTask.
                synchronized(this) {
                    activity.sessionEnded()
                    sampleTask?.cancel(false)
                    sampleTask = null
                }
                // Logs the last sample again under the trigger loss, with its age in whole
                // seconds. For example, a sample taken 90500 ms earlier gives 90. Nothing is
                // logged if no sample was ever recorded.
                lastSample?.let {
                    RtLog.mark(
                        "RtLink",
                        it.line(
                            "loss",
                            (SystemClock.elapsedRealtime() - it.atMs) / 1_000
                        )
                    )
                }
            }
            // Only the first attempt takes a sample. The prefix needs a space after attempt=1, so
            // attempt=10 does not match.
            line.startsWith("reconnect attempt=1 ") -> scheduler.execute {
                recordSample("reconnect")
            }
        }
    }

    /**
     * Builds one sample of the given network or, when none is given, of a chosen one. It returns
     * null when the connectivity service or the network's capabilities are unavailable.
     */
    fun read(ctx: Context, network: Network? = null): LinkSample? {
        val connectivityManager = ctx
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val net = if (network != null) {
            network
        } else {
            // Chooses among non-VPN networks with internet capability, validated ones first.
            // sortedByDescending is stable, so ties keep allNetworks order. With no candidate the
            // result is a none sample, which skips the validated and metered fields set at the
            // end.
            connectivityManager.allNetworks
                .mapNotNull { n -> connectivityManager.getNetworkCapabilities(n)?.let { n to it } }
                .filter { (_, c) ->
                    !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                .sortedByDescending { (_, c) ->
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                .firstOrNull()?.first
                ?: return LinkSample("none", atMs = SystemClock.elapsedRealtime())
        }
        // Yields null when the system no longer knows the network.
        val capabilities = connectivityManager.getNetworkCapabilities(net) ?: return null
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // A network counts as metered when it lacks NOT_METERED.
        val metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val now = SystemClock.elapsedRealtime()
        val base = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                // Before Android Q only the kind is reported, because transportInfo and the
                // per-network signal strength need Q.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    LinkSample("wifi")
                } else {
                    // If transportInfo throws or is some other type, the sample falls back to the
                    // platform signal strength alone.
                    val info = try {
                        capabilities.transportInfo as? WifiInfo
                    } catch (_: Exception) {
                        null
                    }
                    // Gives the fallback RSSI. A reading outside -120..-1 is turned into null by
                    // inRange.
                    val platformRssi = LinkSample.inRange(
                        capabilities.signalStrength, -120, -1
                    )
                    if (info == null) {
                        LinkSample("wifi", rssi = platformRssi)
                    } else {
                        val freq = info.frequency
                        // Each field is kept only when inRange accepts it. A rejected rssi falls
                        // back to platformRssi, and a rejected tx falls back to the older
                        // linkSpeed.
                        LinkSample(
                            kind = "wifi",
                            rssi = LinkSample.inRange(info.rssi, -120, -1) ?: platformRssi,
                            tx = LinkSample.inRange(info.txLinkSpeedMbps, 1, 100_000)
                                ?: LinkSample.inRange(info.linkSpeed, 1, 100_000),
                            rx = LinkSample.inRange(info.rxLinkSpeedMbps, 1, 100_000),
                            band = LinkSample.bandOfMhz(freq),
                            phy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // wifiStandard needs Android R, so on Q the phy field is null.
                                LinkSample.phyOfStandard(info.wifiStandard)
                            } else null
                        )
                    }
                }
            }

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // Per-cell readings are attempted only from Android P; earlier versions report
                // just the kind.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    LinkSample("cellular")
                } else {
                    val telephonyManager = ctx
                        .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    if (telephonyManager == null) {
                        LinkSample("cellular")
                    } else {
                        // Any exception from this call is treated the same as having no reading.
                        val strength = try {
                            telephonyManager.signalStrength
                        } catch (_: Exception) {
                            null
                        }
                        if (strength == null) {
                            LinkSample("cellular")
                        } else {
                            // cellSignalStrengths needs Android Q. On P the list is empty, so only
                            // the aggregate level below is reported.
                            val cells: List<CellSignalStrength> =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    strength.cellSignalStrengths
                                } else {
                                    emptyList()
                                }
                            // Only the first reported cell decides the radio type and its metrics.
                            val cell = cells.firstOrNull()
                            if (cell == null) {
                                LinkSample(
                                    "cellular",
                                    level = LinkSample.inRange(strength.level, 0, 4)
                                )
                            } else {
                                // An LTE anchor reported together with an NR cell marks non-standalone NR.
                                val nsa = cells.any { it is CellSignalStrengthLte }
                                    && cells.any { it is CellSignalStrengthNr }
                                // A cell level is accepted only within 0..4.
                                val level = LinkSample.inRange(cell.level, 0, 4)
                                when {
                                    // A first cell of type NR gives radio nr. The LTE branch below
                                    // reports nr_nsa instead of lte when an NR cell is also
                                    // present.
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                            && cell is CellSignalStrengthNr -> LinkSample(
                                        "cellular", radio = "nr", level = level,
                                        rsrp = LinkSample.inRange(cell.ssRsrp, -156, -31),
                                        rsrq = LinkSample.inRange(cell.ssRsrq, -43, 20),
                                        sinr = LinkSample.inRange(cell.ssSinr, -23, 40)
                                    )
                                    cell is CellSignalStrengthLte -> LinkSample(
                                        "cellular",
                                        radio = if (nsa) "nr_nsa" else "lte",
                                        level = level,
                                        rsrp = LinkSample.inRange(cell.rsrp, -156, -31),
                                        rsrq = LinkSample.inRange(cell.rsrq, -43, 20),
                                        sinr = LinkSample.inRange(cell.rssnr, -23, 40)
                                    )
                                    // UMTS, GSM, CDMA and TD-SCDMA cells report only the level.
                                    cell is CellSignalStrengthWcdma ->
                                        LinkSample("cellular", radio = "umts", level = level)
                                    cell is CellSignalStrengthGsm ->
                                        LinkSample("cellular", radio = "gsm", level = level)
                                    cell is CellSignalStrengthCdma ->
                                        LinkSample("cellular", radio = "cdma", level = level)
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                            && cell is CellSignalStrengthTdscdma ->
                                        LinkSample("cellular", radio = "tdscdma", level = level)
                                    else -> LinkSample("cellular", level = level)
                                }
                            }
                        }
                    }
                }
            }

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                LinkSample("ethernet")

            else -> LinkSample("other")
        }
        // Every branch result gets the same validated, metered and timestamp fields. The time is
        // read once, before the branching.
        return base.copy(validated = validated, metered = metered, atMs = now)
    }

    /**
     * Reads a sample and logs it under the given trigger label. It returns without logging when
     * the object is not attached or when read throws or returns null, so lastSample keeps its
     * older value.
     */
    fun recordSample(trigger: String) {
        val fresh = try {
            read(appContext ?: return, networkProvider())
        } catch (_: Exception) {
            null
        } ?: return
        lastSample = fresh
        RtLog.mark("RtLink", fresh.line(trigger))
    }

    /**
     * Performs the same stop as detach, but leaves the network supplier in place.
     */
    @Synchronized
    fun requestEnded() {
        activity.requestEnded()
        sampleTask?.cancel(false)
        sampleTask = null
    }

    /**
     * Restarts sampling: it cancels any earlier tick, queues an up sample now, then schedules a
     * tick every 60 seconds, starting 60 seconds later. The up sample is queued first, so on the
     * single thread it runs before any tick.
     */
    @Synchronized
    fun sessionUp() {
        if (appContext == null) return
        activity.sessionUp()
        sampleTask?.cancel(false)
        scheduler.execute { recordSample("up") }
        sampleTask = scheduler.scheduleWithFixedDelay(
            { recordSample("tick") }, INTERVAL_SEC, INTERVAL_SEC, TimeUnit.SECONDS
        )
    }
}
