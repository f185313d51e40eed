/*
 * Tracks the VPN connection state and reports it to a StateSink as a flat map. connect stores an
 * encrypted copy of the request, creates a ConnectPlan in session, publishes "connecting" and
 * starts the VPN service with a ConnectionConfig built from that plan. The service's state
 * callback runs each native state through the plan (user stop, one fallback-host retry,
 * "reconnecting") before publishState rebuilds the snapshot. While connected, the traffic callback
 * merges byte counters, transport details and a CPU percentage into the same snapshot.
 * stateSnapshot, connectedSince and the CPU samples are shared by all these paths, and appContext
 * must be set before connect or the service is never started.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import events.StateSink

import java.io.File

import javax.crypto.Cipher

import metrics.CpuSampler

import org.json.JSONObject

import security.obtainKey

import util.parseProcessCpuTicks

import vn.lanriza.softether.SoftEtherTrafficSnapshot
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.model.AuthMethod
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ServerEndpoint

/**
 * Holds at most one plan at a time in session. A delayed restart fires only if its plan is still
 * the current session and has not been stopped by the user.
 */
internal object VpnStateManager : SoftEtherVpnService.StateListener, SoftEtherVpnService.TrafficListener {
    var appContext: Context? = null
    var listener: StateSink? = null
    /**
     * Replaced on every connect that passes the WSS CDN checks. The delayed restart compares it by
     * reference, not by content.
     */
    var session: ConnectPlan? = null
    var listenersRegistered = false
    /**
     * The last map emitted. publishState rebuilds it, traffic updates merge into it, and
     * publishError replaces it. It starts as a bare "disconnected".
     */
    private var stateSnapshot: Map<String, Any?> = mapOf("state" to "disconnected")
    /**
     * Wall-clock millis of the first "connected" of a connection. connect clears it, and so does
     * any emitted state other than "connected" or "connecting".
     */
    private var connectedSince: Long? = null
    /**
     * Posts the delayed restart after a fallback-host switch onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Samples this process's CPU ticks for `cpuPercent`. */
    private val rateSampler = CpuSampler(
        coreCount = Runtime.getRuntime().availableProcessors(),
        clockTicksPerSecond = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }
            .getOrNull()?.takeIf { it > 0 } ?: 100L,
    )

    /**
     * Reduces each native state to one of three outcomes. EmitState publishes a mapped label,
     * ReconnectSignal restarts on the fallback host, and IgnoredState drops the callback.
     */
    override fun onSoftEtherStateChanged(state: String, assignedIp: String) {
        val plan = session
        // The error fields are read once, so the retry decision and the published error use the
        // same values.
        val lastErrorMessage = SoftEtherVpnService.lastErrorMessage
        val lastErrorCode = SoftEtherVpnService.lastErrorCode
        val decision: EventDecision = if (plan != null) {
            val mapped = EngineHelpers.connectionStateLabel(state)
            // A user-stopped plan only surfaces error or disconnect, and both are reported as
            // "disconnected". Every other state is dropped.
            if (plan.userStopped) {
                if (mapped == "error" || mapped == "disconnected") EmitState("disconnected") else IgnoredState
            } else run {
                // After a host switch, "disconnected" and "error" are swallowed until the service
                // reports some other state, and that state clears the flag.
                if (plan.retryInFlight) {
                    if (mapped == "disconnected" || mapped == "error") return@run IgnoredState
                    plan.retryInFlight = false
                }
                // Once set, this flag stays set for the plan. Later errors never switch hosts, and
                // a native "connecting" is reported as "reconnecting".
                if (mapped == "connected") plan.connected = true
                // The host switch happens at most once. It only happens before any connection, and
                // retryUsed blocks a second switch.
                if (mapped == "error" && !plan.connected && !plan.retryUsed) {
                    val reason = EngineHelpers.errorReason(
                        lastErrorCode,
                        lastErrorMessage,
                        plan.request.proxyHost != null,
                    )
                    // These four reasons are never retried. They fall through and are published as
                    // "error".
                    if (reason != "remote_disconnect" && reason != "auth_failed" &&
                        reason != "access_denied" && reason != "sessions_limit"
                    ) {
                        // First failure before ever connecting: retry once on the other host
                        plan.retryUsed = true
                        plan.retryInFlight = true
                        // startService reads plan.host and plan.port, so the restart goes to the
                        // fallback host, and the primary becomes the config's fallback.
                        plan.host = plan.request.fallbackHost
                        plan.port = plan.request.fallbackPort
                        return@run ReconnectSignal
                    }
                }
                // Example: after the plan has connected once, a native "connecting" is published
                // as "reconnecting". Before that first connection it stays "connecting".
                if (mapped == "connecting" && plan.connected) EmitState("reconnecting") else EmitState(mapped)
            }
        } else {
            EmitState(EngineHelpers.connectionStateLabel(state))
        }
        when (decision) {
            is ReconnectSignal -> {
                // This goes through publishState directly and does not touch connectedSince.
                publishState("connecting", null, null)
                // The 1500 ms delay applies only to the restart. "connecting" is published at
                // once. A new request or a user's stop in the meantime cancels it.
                mainHandler.postDelayed({ plan?.takeIf { session === it && !it.userStopped }?.let { startService(it) } }, 1500L)
            }
            is EmitState -> {
                val emitState = decision.state
                // A repeated "connected" keeps the original timestamp because the field is already
                // set.
                if (emitState == "connected" && connectedSince == null) connectedSince = System.currentTimeMillis()
                // "reconnecting", "disconnected" and "error" all reset the timestamp. Only
                // "connecting" preserves it.
                if (emitState != "connected" && emitState != "connecting") connectedSince = null
                publishState(
                    emitState,
                    if (emitState == "error") lastErrorMessage else null,
                    if (emitState == "error") lastErrorCode else null,
                )
            }
            IgnoredState -> Unit
        }
    }

    /**
     * Does nothing unless the last published state is "connected". It merges into the existing
     * snapshot, so state, serverId and connectedSince stay as they were.
     */
    override fun onSoftEtherTrafficUpdated(snapshot: SoftEtherTrafficSnapshot) {
        if (stateSnapshot["state"] != "connected") return
        val cpuNow: Number? = try {
            // Any read or parse failure gives null, and this update then carries no new
            // cpuPercent.
            parseProcessCpuTicks(File("/proc/self/stat").readText())
        } catch (e: Exception) {
            null
        }
        val cpu: Double? = if (cpuNow != null) {
            val t = cpuNow.toLong()
            // Uses the monotonic clock, so changes to the wall clock do not distort the window.
            val now = System.nanoTime() / 1_000_000 // ms
            val samples = rateSampler.samples
            val last = samples.lastOrNull()
            // A clock or tick counter that went backwards starts a new window
            if (last != null && (now < last.timeMs || t < last.ticks)) samples.clear()
            samples.addLast(CpuSample(now, t))
            // Keep roughly the last three seconds of samples
            while (samples.size > 2 && samples[1].timeMs <= now - 3000L) samples.removeFirst()
            val oldest = samples.first()
            val elapsed = now - oldest.timeMs
            // With under 500 ms of history, for example on the first update after connecting, cpu
            // stays null.
            if (elapsed >= 500L) {
                val usedTicks = t - oldest.ticks
                var percent = 0.0
                if (elapsed > 0L && rateSampler.coreCount > 0 &&
                    rateSampler.clockTicksPerSecond > 0L && usedTicks >= 0L
                ) {
                    // Example: 150 ticks over 3000 ms at 100 ticks/s on 4 cores gives 1500 ms of
                    // CPU / (3000 × 4) × 100 = 12.5%.
                    val raw = usedTicks * 1000.0 / rateSampler.clockTicksPerSecond /
                        (elapsed.toDouble() * rateSampler.coreCount) * 100.0
                    // The result is capped at 100.
                    if (!(raw < 0.0)) percent = if (raw > 100.0) 100.0 else raw
                }
                percent
            } else null
        } else null
        // UDP counts as active only when native stats exist and RUDP is enabled, active and not
        // data-suspended.
        val udp = SoftEtherVpnService.currentNativeStats().let {
            it != null && it.rudpEnabled && it.rudpActive && !it.rudpDataSuspended
        }
        // A log line is written only when the flag differs from the snapshot's current value.
        if (udp != stateSnapshot["udpActive"]) Log.i("RaldaTiaVpn", "udpActive=$udp")
        // Keys on the right override older ones. If cpu is null, the previous cpuPercent stays in
        // the snapshot.
        stateSnapshot = stateSnapshot + mapOf(
            "bytesIn" to snapshot.inBytes,
            "bytesOut" to snapshot.outBytes,
            "sampledAt" to snapshot.timestampMs,
            "connections" to SoftEtherVpnService.currentConnections(),
            "transport" to transportName(),
            "rudpPort" to SoftEtherVpnService.currentRudpPort(),
            "udpActive" to udp,
        ) + EngineHelpers.cdnLaneParams(
            if (session?.request?.cdnws == true) SoftEtherVpnService.currentCdnRoute() else null,
        ) + (cpu?.let { mapOf("cpuPercent" to it) } ?: emptyMap())
        listener?.emit(stateSnapshot)
    }

    /**
     * Builds a fresh snapshot, so only the keys set here survive. Clearing the CPU samples on any
     * state other than "connected" makes the next connection start a new window.
     */
    private fun publishState(state: String, errorMessage: String?, errorCode: Int?) {
        val plan = session
        if (state != "connected") rateSampler.samples.clear()
        stateSnapshot = buildMap<String, Any?> {
            put("state", state)
            val serviceServerId = SoftEtherVpnService.currentServerId
            // The service's server id is used only when the request lists endpoints or uses the
            // WSS CDN. Otherwise, or when that id is null, the plan's host is looked up in
            // cdnHosts, then its TLS name.
            val keepServiceId = plan != null && (plan.request.endpoints.isNotEmpty() || plan.request.cdnws)
            put("serverId", (if (keepServiceId) serviceServerId else null)
                ?: plan?.let { EngineHelpers.cdnHosts[it.host] ?: EngineHelpers.cdnHosts[it.request.tlsNameFor(it.host)] })
            put("connectedSince", connectedSince)
            // Counters carry over only when the new state is "connected". Every other state zeros
            // them.
            put("bytesIn", if (state == "connected") stateSnapshot["bytesIn"] as? Long ?: 0L else 0L)
            put("bytesOut", if (state == "connected") stateSnapshot["bytesOut"] as? Long ?: 0L else 0L)
            if (state == "connected") {
                put("transport", transportName())
                put("rudpPort", SoftEtherVpnService.currentRudpPort())
                // The last traffic update's UDP flag is kept, and it defaults to false before any
                // update.
                put("udpActive", stateSnapshot["udpActive"] as? Boolean ?: false)
                putAll(EngineHelpers.cdnLaneParams(
                    if (session?.request?.cdnws == true) SoftEtherVpnService.currentCdnRoute() else null,
                ))
            }
            if (state == "error") {
                // errorCode holds the reason string from errorReason, not the raw integer code.
                put(
                    "errorCode",
                    EngineHelpers.errorReason(errorCode, errorMessage, session?.request?.proxyHost != null),
                )
                put("errorMessage", errorMessage)
            }
        }
        listener?.emit(stateSnapshot)
    }

    /**
     * Replaces the whole snapshot with just these three keys. It leaves session and connectedSince
     * unchanged.
     */
    fun publishError(code: String, message: String) {
        stateSnapshot = mapOf("state" to "error", "errorCode" to code, "errorMessage" to message)
        listener?.emit(stateSnapshot)
    }

    /**
     * The WSS CDN mode takes priority over the reported transport mode. Any mode other than 0, 1
     * or 2 is reported as "tcp".
     */
    private fun transportName() = when {
        session?.request?.cdnws == true -> "cdnws"
        else -> when (SoftEtherVpnService.currentTransportMode()) {
            0 -> "udp"
            1 -> "dns"
            2 -> "icmp"
            else -> "tcp"
        }
    }

    /**
     * Returns silently without appContext. Otherwise it builds a WSS CDN config or a direct/proxy
     * config and sends it to the service.
     */
    private fun startService(plan: ConnectPlan) {
        val c = appContext ?: return
        val intent = Intent(c, SoftEtherVpnService::class.java)
            .setAction("vn.lanriza.softether.CONNECT")
        val request = plan.request
        val options = request.options
        var config: ConnectionConfig
        if (request.cdnws) {
            val dns = request.dnsOverride?.takeIf { it.isNotEmpty() }
            val cdnEndpoints = request.cdnEndpoints
            val endpoints = cdnEndpoints.map {
                // Each CDN endpoint uses its TLS name for both host fields and its first port.
                ServerEndpoint(it.serverId, it.tlsName, it.tlsName, it.ports.first(), "cdnws")
            }
            val first = cdnEndpoints.firstOrNull()
            // Defaults to 32 and is clamped to 1..32. For example, 0 becomes 1 and 50 becomes 32.
            val maxConnections = (options.maxConnections ?: 32).coerceIn(1, 32)
            // The WSS CDN config has no fallback host and racing is disabled. Host and port come
            // from the first endpoint, or from primaryHost and 443 when there is none.
            config = ConnectionConfig(
                serverHost = first?.tlsName ?: request.primaryHost,
                serverPort = first?.ports?.first() ?: 443,
                username = request.username,
                password = request.password,
                hubName = request.hub,
                accountName = "RaldaTia",
                dnsServer2 = "",
                mtu = options.mtu ?: 1400,
                dnsDomain = "",
                useEncrypt = true,
                restrictedRaceDelayMs = 15000,
                authMethod = AuthMethod.PLAIN_PASSWORD,
                clientId = "RaldaTia",
                softEtherVersion = "6.1.8",
                softEtherBuild = 78,
                useUdpAcceleration = options.udpAccelerationDisabled?.let { !it },
                dnsOverrideEnabled = dns != null,
                killSwitch = request.killSwitch,
                fallbackHost = "",
                fallbackPort = 0,
                combinedConnectionOverride = true,
                maxConnections = maxConnections,
                raceDisabled = true,
                raceModes = 0,
                primaryTlsName = first?.tlsName ?: "",
                restrictedEndpoints = endpoints,
                multiConn = (options.qos ?: true) && maxConnections >= 2,
                cdnwsEnabled = true,
                cdnwsEndpoints = cdnEndpoints,
                cdnwsEdgeIps = request.cdnEdgeIps,
                cdnwsLane = request.cdnRoute,
            )
            // The first DNS entry is the primary, and the second is reused from the first when
            // only one is given.
            if (dns != null) {
                config = config.copy(
                    dnsServer1 = dns[0],
                    dnsServer2 = if (1 < dns.size) dns[1] else dns[0],
                )
            }
        } else {
            val proxyHost = request.proxyHost
            val select = request.transportSelect
            // Transport racing only applies without a proxy
            val smart = proxyHost == null && (if (select != null) select.raceModes != 0 else request.restricted)
            val dns = request.dnsOverride?.takeIf { it.isNotEmpty() }
            // The config's fallback is always the host not currently in use. This is how the
            // switch at the retry step becomes primary-as-fallback.
            val onPrimary = plan.host == request.primaryHost
            val otherHost = if (onPrimary) request.fallbackHost else request.primaryHost
            // Encryption is kept on whenever a proxy is set, even if options disable it. RUDP
            // ports are passed only when racing is active and allows mode bit 1.
            config = ConnectionConfig(
                serverHost = plan.host,
                serverPort = plan.port,
                username = request.username,
                password = request.password,
                hubName = request.hub,
                accountName = "RaldaTia",
                dnsServer2 = "",
                mtu = options.mtu ?: 1400,
                dnsDomain = "",
                useEncrypt = options.encryptionDisabled != true || proxyHost != null,
                tcpDisabled = select != null && !select.tcp && smart,
                authMethod = AuthMethod.PLAIN_PASSWORD,
                clientId = "RaldaTia",
                softEtherVersion = "6.1.8",
                softEtherBuild = 78,
                useUdpAcceleration = options.udpAccelerationDisabled?.let { !it },
                dnsOverrideEnabled = dns != null,
                proxyHost = proxyHost ?: "",
                proxyPort = request.proxyPort ?: 0,
                proxyUsername = request.proxyUser ?: "",
                proxyPassword = request.proxyPass ?: "",
                killSwitch = request.killSwitch,
                fallbackHost = otherHost,
                fallbackPort = if (onPrimary) request.fallbackPort else request.primaryPort,
                combinedConnectionOverride = true,
                maxConnections = options.maxConnections ?: 0,
                raceDisabled = !smart,
                raceModes = if (select != null && smart) select.raceModes else 7,
                primaryTlsName = request.tlsNameFor(plan.host),
                fallbackTlsName = request.tlsNameFor(otherHost),
                restrictedEndpoints = request.endpoints,
                multiConn = (options.qos ?: true) && (options.maxConnections ?: 4) >= 2,
                rudpServerPorts = if (smart && (select == null || (select.raceModes and 1) != 0)) request.rudpPorts else emptyList(),
            )
            // The DNS rule is the same as in the WSS CDN branch.
            if (dns != null) {
                config = config.copy(
                    dnsServer1 = dns[0],
                    dnsServer2 = if (1 < dns.size) dns[1] else dns[0],
                )
            }
        }
        // The service reads the whole config from the "config" extra.
        val configIntent = intent.putExtra("config", config)
        // Android O and later require startForegroundService for a service started from the
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(configIntent) else c.startService(configIntent)
    }

    /**
     * A refused WSS CDN request publishes an error and returns before session is replaced, so any
     * previous plan stays in place.
     */
    @Suppress("LongMethod")
    fun connect(request: EngineRequest) {
        Log.d("RaldaTiaVpn", (if (request.cdnws) "WSS CDN: " else "") + "start $request killSwitch=${request.killSwitch} dns=${request.dnsOverride}")
        if (request.cdnws) {
            // Refusal pairs are an error code and a message, published through publishError.
            val refusal: Pair<String, String>? = when {
                request.proxyHost != null -> "internal" to "WSS CDN: not available through a proxy"
                request.cdnEndpoints.isEmpty() -> "server_unreachable" to "WSS CDN: no route"
                else -> null
            }
            if (refusal != null) {
                val (code, message) = refusal
                Log.w("RaldaTiaVpn", "WSS CDN: request refused: $message")
                publishError(code, message)
                return
            }
        }
        val c = appContext
        if (c != null) {
            try {
                // The request options are serialized as UTF-8 JSON and encrypted with AES-GCM
                // under obtainKey(). A failure is only logged, and connecting continues.
                val last = JSONObject(request.toOptions()).toString().toByteArray(Charsets.UTF_8)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, obtainKey())
                }
                // Stored as IV followed by the ciphertext
                val encrypted = cipher.iv + cipher.doFinal(last)
                // Stored as one line of Base64 in app-private preferences. Each connect overwrites
                // the previous value.
                c.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE).edit()
                    .putString("request", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .apply()
            } catch (e: Exception) {
                Log.w("RaldaTiaVpn", "could not store the last request", e)
            }
        }
        // Any delayed restart still pending for an older plan finds that session no longer matches
        // and does nothing.
        val plan = ConnectPlan(request).also { session = it }
        connectedSince = null
        // Seeds the service's server id with the first endpoint, so the "connecting" snapshot can
        // already report a serverId.
        SoftEtherVpnService.currentServerId = if (request.cdnws) request.cdnEndpoints.firstOrNull()?.serverId
        else request.endpoints.firstOrNull()?.serverId
        publishState("connecting", null, null)
        startService(plan)
    }
}
