/*
 * Turns connect requests into service start intents, and turns the VPN service's state and traffic
 * callbacks into status maps pushed to one listener. A request either goes through an auto plan,
 * whose accepted run picks the first target server, or through the legacy path, which first
 * refuses CDN and ICMP setups the service cannot run. The current RequestState, the connection
 * start time, the last published status and the CPU sample window are shared by the callbacks and
 * publishState. Every publish replaces lastStatus before notifying the listener. attach must run
 * first, because without a stored context no intent is sent and no planner starts.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.system.Os
import android.system.OsConstants

import app.bridge.StateSink
import app.cpu.parseCpuTicks
import app.planner.AutoPlanner
import app.power.ThermalSnapshot

import storage.RequestStore

import java.io.File
import java.util.concurrent.Executors

import vn.lanriza.softether.SoftEtherTrafficSnapshot
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.log.RtSession
import vn.lanriza.softether.log.SessionTracker
import vn.lanriza.softether.plan.AutoLane
import vn.lanriza.softether.plan.PlanHost
import vn.lanriza.softether.plan.PlanRun
import vn.lanriza.softether.util.KillSwitchHold
import vn.lanriza.softether.util.LogPrivacy
import vn.lanriza.softether.util.TunnelMtu

/**
 * Drives the VPN service and publishes its status. An error before the first connection is
 * retried once on the fallback host, unless the server refused the session.
 */
object TunnelController : SoftEtherVpnService.StateListener, SoftEtherVpnService.TrafficListener {
    /**
     * Runs the delayed retry start on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The request being served and its retry flags. While null, state changes are published
     * without any retry handling.
     */
    var session: RequestState? = null
    /**
     * Wall-clock millis of the first "connected" of the current request. Starts reset it, and so
     * does any published state other than connected or connecting.
     */
    var connectedSince: Long? = null
    /**
     * The last map handed to the listener. Traffic updates build on it, and publishState reads its
     * byte counters and udpActive from it, so it starts as a plain disconnected status.
     */
    var lastStatus: Map<String, Any?> = mapOf("state" to "disconnected")
    /**
     * Application context stored by attach. Every path that sends an intent or starts the planner
     * does nothing while it is null.
     */
    var appContext: Context? = null

    /** Receives every published status; null while nobody listens. */
    var listener: StateSink? = null

    /**
     * Makes attach register the listeners once, while repeated calls still refresh the context and
     * the log privacy setting.
     */
    var listenersRegistered = false

    /**
     * Holds the CPU sample window and the last CPU statistics built from it. The processor count
     * and clock tick are read once, when the object is first used.
     */
    val cpuSampler = CpuSampleWindow(
        processors = Runtime.getRuntime().availableProcessors(),
        // Clock ticks per second; 100 when the system does not report it.
        clockTick = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }
            .getOrNull()?.takeIf { it > 0 } ?: 100L,
    )

    /** The last CPU statistics of the current tunnel, kept across samples that produce none. */
    @Volatile var lastSnapshot: Map<String, Any?>? = null

    /**
     * Thermal and power-save readings, used for the CPU statistics and given to the planner as its
     * source.
     */
    val thermalState = PowerState()
    val autoPlanner = AutoPlanner(source = thermalState)
    /**
     * Worker threads are daemons, so an idle pool never keeps the process alive.
     */
    val executor = Executors.newCachedThreadPool { r ->
        Thread(r, "tunnel-controller").apply { isDaemon = true }
    }

    /** Registers the service listeners once. */
    @JvmStatic
    fun attach(context: Context) {
        appContext = context.applicationContext
        // Private values stay hidden in logs.
        LogPrivacy.showPrivate = false
        // Everything above runs on every call; only the registration below happens once.
        if (listenersRegistered) return
        SoftEtherVpnService.addStateListener(this)
        SoftEtherVpnService.addTrafficListener(this)
        SoftEtherVpnService.setPlanErrorCode(ArgsMapper())
        // The supplier reads lastSnapshot each time it is called, so it always sees the snapshot
        // the latest traffic update kept.
        SoftEtherVpnService.setPlanCpu { lastSnapshot }
        // Plan events go straight to whichever listener is current and are dropped while it is
        // null.
        PlanHost.listener = { event -> listener?.accept(event) }
        listenersRegistered = true
    }

    /**
     * Logs [reason] and starts the request, through its auto plan when it has one. Returns false
     * when the plan yields no run to start.
     */
    fun start(request: EngineRequest, reason: String, systemStart: Boolean): Boolean {
        RtLog.d("RaldaTiaVpn", reason)
        val ap = request.autoPlan
        // With a plan, the plan host decides. The event it returns is not used here, and a missing
        // run makes start return false without publishing anything.
        if (ap != null) {
            val decision = acceptAutoPlan(request, 0L)
            val run = decision.second ?: return false
            connectPlan(request, run, systemStart)
            return true
        }
        // The legacy path returns true even when it refuses the request and publishes an error
        // instead.
        connectLegacy(request, systemStart)
        return true
    }

    /**
     * Hands the request's auto plan to the plan host and returns the emitted event together
     * with the run to start, if any.
     */
    fun acceptAutoPlan(request: EngineRequest, now: Long): Pair<Map<String, Any?>, PlanRun?> {
        // Throws IllegalStateException with "no plan" when the request has none, so callers must
        // check autoPlan first.
        val plan = checkNotNull(request.autoPlan) { "no plan" }
        // The CDN flag is true only without a proxy and with at least one CDN endpoint. A proxied
        // request therefore passes true, then false.
        val result = PlanHost.accept(
            plan,
            System.currentTimeMillis(),
            102L,
            request.proxyHost != null,
            request.proxyHost == null && request.cdnEndpoints.isNotEmpty(),
            request.accountScope,
            now,
        )
        val (event, run) = result
        // The event's first key names its kind for the log; an empty event logs null.
        val kind = event.keys.firstOrNull()
        val suffix = if (run?.stale == true) " (stale: TCP stages only)" else ""
        RtLog.d("RaldaTiaVpn", "auto plan ${plan.planId}: $kind$suffix")
        return event to run
    }

    /** Starts the first stage of an accepted plan run. */
    fun connectPlan(request: EngineRequest, run: PlanRun, alwaysOn: Boolean) {
        RtLog.d(
            "RaldaTiaVpn",
            "start plan ${run.plan.planId} intent ${run.intent.seq} " +
                "$request killSwitch=${request.killSwitch}",
        )
        appContext?.let { RequestStore.save(it, request) }
        // A fresh RequestState drops the retry flags of any earlier request. The uptime and the
        // CPU snapshot are reset, so the new tunnel starts with empty figures.
        session = RequestState(request, alwaysOn)
        connectedSince = null
        lastSnapshot = null
        // Uses the first target of the first stage; with no stage or no target the service's
        // server id becomes null.
        val target = run.toRun.firstOrNull()?.targets?.firstOrNull()?.serverId
        SoftEtherVpnService.currentServerId = target
        appContext?.let { autoPlanner.start(it) }
        // "connecting" is published before the context check, so it goes out even when no intent
        // follows.
        publishState("connecting")
        val context = appContext ?: return
        // Besides the config, the intent carries the run's intent sequence as planSeq and the
        // systemStart flag.
        val intent = Intent(context, SoftEtherVpnService::class.java)
            .setAction("vn.lanriza.softether.CONNECT")
            .putExtra("config", request.toConnectionConfig())
            .putExtra("planSeq", run.intent.seq)
            .putExtra("systemStart", alwaysOn)
        // From Android O a background start must go through startForegroundService; older releases
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /** Starts a request without an auto plan, refusing what the service cannot run. */
    fun connectLegacy(request: EngineRequest, alwaysOn: Boolean) {
        RtLog.d(
            "RaldaTiaVpn",
            "${if (request.cdnTransport) "WSS CDN: " else ""}start $request" +
                " killSwitch=${request.killSwitch} dns=${request.dnsOverride}",
        )
        // A CDN request behind a proxy is refused with "internal". A CDN request with no CDN
        // endpoints is refused with "server_unreachable". Either refusal publishes an error and
        // leaves the session unchanged.
        val cdnRefusal = if (request.cdnTransport) {
            when {
                request.proxyHost != null ->
                    "internal" to "WSS CDN: not available through a proxy"
                request.cdnEndpoints.isEmpty() ->
                    "server_unreachable" to "WSS CDN: no route"
                else -> null
            }
        } else {
            null
        }
        if (cdnRefusal != null) {
            val (code, message) = cdnRefusal
            RtLog.w("RaldaTiaVpn", "WSS CDN: request refused: $message")
            publishError(code, message)
            return
        }
        val spec = request.transportSpec
        // Only non-CDN requests are checked here. A transport spec that is present, without TCP
        // and racing ICMP alone (mode 4) is refused with the ICMP message.
        val refusal = if (!request.cdnTransport && spec != null && !spec.tcp && spec.raceModes == 4) {
            "server_unreachable" to "VPN over ICMP is not supported on this platform"
        } else {
            null
        }
        if (refusal != null) {
            val (code, message) = refusal
            RtLog.w("RaldaTiaVpn", "request refused: $message")
            publishError(code, message)
            return
        }
        // The plan host hears of the legacy start only after both checks pass, so a refused
        // request never reaches it.
        PlanHost.acceptLegacy()
        appContext?.let { RequestStore.save(it, request) }
        val state = RequestState(request, alwaysOn)
        session = state
        connectedSince = null
        // The planner is reset here, while the plan path starts it instead.
        autoPlanner.reset()
        // The server id comes from the first CDN endpoint or the first plain endpoint, depending
        // on the transport; it is null when that list is empty.
        SoftEtherVpnService.currentServerId = if (request.cdnTransport) {
            request.cdnEndpoints.firstOrNull()?.serverId
        } else {
            request.endpoints.firstOrNull()?.serverId
        }
        publishState("connecting")
        startVpnService(state)
    }

    /**
     * Builds the config from the state's url and port. A retry rewrites these to the fallback host
     * and port, so the same method serves both the first start and the retry.
     */
    fun startVpnService(state: RequestState) {
        val context = appContext ?: return
        val intent = Intent(context, SoftEtherVpnService::class.java)
            .setAction("vn.lanriza.softether.CONNECT")
            .putExtra("config", state.request.buildConfig(state.url, state.port))
            .putExtra("systemStart", state.systemStart)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Picks one of three actions, RetryMarker, Emit or Ignore, and then applies it. The service's
     * error message and code are read once at entry, so the retry decision and the published error
     * use the same values.
     */
    override fun onSoftEtherStateChanged(state: String, assignedIp: String) {
        val active = session
        val serviceError = SoftEtherVpnService.lastErrorMessage
        val serviceCode = SoftEtherVpnService.lastErrorCode
        // Without a session, the mapped engine state is published as it is.
        val action: Any = if (active == null) {
            EmitEvent(EngineHelpers.connectionStateLabel(state))
        } else {
            val engineState = EngineHelpers.connectionStateLabel(state)
            // Once the user has stopped the session, only end states surface, and they surface as
            // disconnected; everything else is ignored.
            if (active.userStopped) {
                if (engineState == "error" || engineState == "disconnected") EmitEvent("disconnected")
                else Ignore
            } else run {
                // While retryInFlight is set, any state other than an end state clears it, so
                // later ends are reported again. For example: the old tunnel's "error" is ignored,
                // then the new tunnel's "connecting" clears retryInFlight.
                if (active.retryInFlight) {
                    // The retry is in flight: the old tunnel's end is not reported.
                    if (engineState == "disconnected" || engineState == "error") return@run Ignore
                    active.retryInFlight = false
                }
                if (engineState == "connected") active.connected = true
                // retryUsed is set by the retry below, so a second pre-connection error on the
                // fallback host is published instead of retried.
                if (engineState == "error" && !active.connected && !active.retryUsed) {
                    // An error before the first connection is retried once on the fallback
                    // host, unless the server refused the session.
                    val code = EngineHelpers.errorReason(
                        serviceCode,
                        serviceError,
                        active.request.proxyHost != null,
                    )
                    // These codes mean the server refused the session, so they block the retry.
                    // Any other code, including null, retries.
                    val retryable = code != "remote_disconnect" &&
                        code != "auth_failed" && code != "access_denied" &&
                        code != "sessions_limit"
                    if (retryable) {
                        // retryUsed allows one retry only; retryInFlight hides the old tunnel's end
                        // until the new tunnel reports.
                        active.retryUsed = true
                        active.retryInFlight = true
                        active.url = active.request.fallbackHost
                        active.port = active.request.fallbackPort
                        return@run RetryMarker
                    }
                }
                // A connecting state after a connection, or on a system start, is published as
                // reconnecting.
                if (engineState == "connecting" && (active.connected || active.systemStart)) {
                    EmitEvent("reconnecting")
                } else {
                    EmitEvent(engineState)
                }
            }
        }
        when (action) {
            RetryMarker -> {
                publishState("connecting")
                // The restart waits 1.5 s on the main thread and reuses the same RequestState,
                // which now points at the fallback host. A new request or a user's stop in the
                // meantime cancels it.
                mainHandler.postDelayed({
                    if (active != null && session === active && !active.userStopped) startVpnService(active)
                }, 1500L)
            }
            is EmitEvent -> {
                val next = action.state
                // Repeated "connected" states keep the first timestamp.
                if (next == "connected" && connectedSince == null) {
                    connectedSince = System.currentTimeMillis()
                }
                // Any other state clears the timestamp, including reconnecting, so uptime restarts
                // after a reconnect.
                if (next != "connected" && next != "connecting") connectedSince = null
                // The error message and code are passed only with an error state.
                publishState(
                    next,
                    if (next == "error") serviceError else null,
                    if (next == "error") serviceCode else null,
                )
            }
            Ignore -> Unit
        }
    }

    override fun onSoftEtherTrafficUpdated(snapshot: SoftEtherTrafficSnapshot) {
        // Traffic is dropped unless the last published state is connected, so counters never
        // appear for a tunnel that is down.
        if (lastStatus["state"] != "connected") return
        val plan = session?.request?.autoPlan
        // Thermal data is gathered only for plan requests. It is null when neither the thermal
        // status nor the power-save flag is known.
        val thermal = if (plan != null) {
            val thermalStatus = thermalState.thermalStatus
            val powerSave = thermalState.powerSave
            if (thermalStatus == null && powerSave == null) {
                null
            } else {
                // The pressure is null when the status is 0 and battery saver is explicitly false.
                // Otherwise the PowerManager levels fold into four words: none is nominal, light
                // is fair, moderate and severe are serious, and critical, emergency and shutdown
                // are critical.
                ThermalSnapshot(
                    if (
                        thermalStatus?.toInt() == 0 &&
                        thermalState.batterySaver == false
                    ) {
                        null
                    } else {
                        when (thermalStatus) {
                            null -> null
                            PowerManager.THERMAL_STATUS_NONE -> "nominal"
                            PowerManager.THERMAL_STATUS_LIGHT -> "fair"
                            PowerManager.THERMAL_STATUS_MODERATE,
                            PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                            PowerManager.THERMAL_STATUS_CRITICAL,
                            PowerManager.THERMAL_STATUS_EMERGENCY,
                            PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
                            else -> null
                        }
                    },
                    powerSave,
                )
            }
        } else {
            null
        }
        // Any read or parse failure gives no ticks, so no sample is taken.
        val cpuTicks = try {
            parseCpuTicks(File("/proc/self/stat").readText())
        } catch (e: Exception) {
            null
        }
        val percent: Double? = if (cpuTicks != null) {
            val ticks = cpuTicks.toLong()
            // Monotonic milliseconds, so wall-clock changes do not distort the window.
            val nowMs = System.nanoTime() / 1000000
            val samples = cpuSampler.samples
            // A clock or counter that went backwards starts a new window.
            val last = samples.lastOrNull()
            if (last != null && (nowMs < last.monoMs || ticks < last.ticks)) {
                samples.clear()
            }
            samples.addLast(CpuSample(nowMs, ticks))
            // Keep about three seconds of samples, never fewer than two.
            while (samples.size > 2 && samples[1].monoMs <= nowMs - 3000L) {
                // The first sample is dropped only while the second is at least 3000 ms old. For
                // example, with samples at 0, 1000, 2500 and 4000 and now 4000, only 0 goes,
                // leaving a 3000 ms window.
                samples.removeFirst()
            }
            val first = samples.first()
            val windowMs = nowMs - first.monoMs
            // Under 500 ms of window there is no percent, and lastCpuStats keeps its previous
            // value.
            if (windowMs >= 500L) {
                val usedTicks = ticks - first.ticks
                val clockTick = cpuSampler.clockTick
                val processors = cpuSampler.processors
                // vpnCpuSeconds is used ticks divided by ticks per second; for example, 150 ticks
                // at 100 per second gives 1.5.
                cpuSampler.lastCpuStats = if (windowMs > 0L && clockTick > 0L && usedTicks >= 0L) {
                    buildMap<String, Any?> {
                        put("version", 1L)
                        put("sampledAtMonoMs", nowMs)
                        put("windowMs", windowMs)
                        put("vpnCpuSeconds", usedTicks.toDouble() / clockTick)
                        put("scope", "appAndVpn")
                        put("completeness", "complete")
                        if (processors > 0) {
                            put("availableCapacity", processors.toDouble())
                            put("capacityEstimated", true)
                            put("logicalProcessors", processors.toLong())
                        }
                        // Thermal pressure is added only when it is one of
                        // CpuSampleWindow.THERMAL_PRESSURES.
                        thermal?.thermalPressure
                            ?.takeIf { it in CpuSampleWindow.THERMAL_PRESSURES }
                            ?.let { put("thermalPressure", it) }
                        thermal?.powerSave?.let { put("powerSave", it) }
                    }
                } else {
                    null
                }
                var cpuPercent = 0.0
                if (windowMs > 0L && processors > 0 && clockTick > 0L && usedTicks >= 0L) {
                    // CPU milliseconds over the window times the processor count. For example, 150
                    // ticks at 100 per second is 1500 ms; a 3000 ms window on 4 processors gives
                    // 1500 / 12000 × 100 = 12.5.
                    val raw = usedTicks * 1000.0 / clockTick / (windowMs.toDouble() * processors) * 100.0
                    if (!(raw < 0.0)) {
                        // Values above 100 are capped at 100.
                        cpuPercent = if (raw > 100.0) 100.0 else raw
                    }
                }
                cpuPercent
            } else {
                null
            }
        } else {
            null
        }
        // A sample that builds no statistics keeps the previous snapshot for the plan's CPU
        // supplier.
        lastSnapshot = cpuSampler.lastCpuStats ?: lastSnapshot
        val stats = SoftEtherVpnService.currentNativeStats()
        // UDP counts as active only when it is enabled, active and not suspended; with no native
        // stats it is false.
        val rudpActive = stats != null && stats.rudpEnabled && stats.rudpActive && !stats.rudpDataSuspended
        // Logs only when the value differs from the last status. A status without udpActive holds
        // null, so the first update after such a publish always logs.
        if (rudpActive != lastStatus["udpActive"]) {
            val transport = SessionTracker.transportToken(currentTransport())
            RtLog.i("RaldaTiaVpn", "udpActive=$rudpActive transport=$transport")
        }
        // The half keys and the connection limit are recomputed below, so the previous values
        // are dropped first.
        val previous = lastStatus - HALF_STATUS_KEYS - "connectionsLimit"
        // Later maps override earlier keys: traffic fields first, then the CDN route, the CPU
        // percent, and then plan or half status.
        val status = previous +
            mapOf(
                "bytesIn" to snapshot.inBytes,
                "bytesOut" to snapshot.outBytes,
                "sampledAt" to snapshot.timestampMs,
                "connections" to SoftEtherVpnService.currentConnections(),
                "transport" to currentTransport(),
                "rudpPort" to SoftEtherVpnService.currentRudpPort(),
                "udpActive" to rudpActive,
            ) +
            EngineHelpers.cdnLaneParams(if (currentTransport() == "cdnws") SoftEtherVpnService.currentCdnRoute() else null) +
            (percent?.let { mapOf("cpuPercent" to it) } ?: emptyMap()) +
            if (plan != null) {
                // Plan requests report plan status and the CPU map instead of the connection limit
                // and the half keys.
                buildPlanStatus("connected") +
                    (cpuSampler.lastCpuStats?.let { mapOf("cpu" to it) } ?: emptyMap())
            } else {
                (currentConnectionLimit()?.let { mapOf("connectionsLimit" to it) } ?: emptyMap()) +
                    buildHalfStatus()
            }
        // The new map replaces the old one before the listener sees it, so the next update builds
        // on it.
        lastStatus = status
        listener?.accept(status)
    }

    /**
     * Builds a fresh status that keeps from lastStatus only the byte counters and udpActive, and
     * only while connected. Error codes and session-end causes come from the service and the
     * session tracker.
     */
    fun publishState(state: String, error: String? = null, code: Int? = null) {
        val active = session
        // CPU samples belong to one connected tunnel.
        if (state != "connected") {
            // Leaving connected empties the sample window, so the next connected tunnel starts a
            // new one.
            cpuSampler.samples.clear()
            cpuSampler.lastCpuStats = null
        }
        // The planner stops with the tunnel and runs again once a plan is connected.
        if (state == "disconnected" || state == "error") autoPlanner.reset()
        if (state == "connected") {
            // Runs only for plan requests and only with a stored context.
            active?.request?.autoPlan?.let { appContext?.let { c -> autoPlanner.start(c) } }
        }
        val status = buildMap<String, Any?> {
            put("state", state)
            // The service's server id counts only for requests that name their servers;
            // otherwise it is looked up from the request's host.
            put("serverId", SoftEtherVpnService.currentServerId.takeIf {
                active?.request?.endpoints?.isNotEmpty() == true
                    || active?.request?.cdnTransport == true
                    || active?.request?.autoPlan != null
            } ?: active?.let { EngineHelpers.cdnHosts[it.url] ?: EngineHelpers.cdnHosts[it.request.tlsNameFor(it.url)] })
            put("connectedSince", connectedSince)
            // Byte counters carry over only while connected.
            put("bytesIn", (lastStatus["bytesIn"] as? Long).takeIf { state == "connected" } ?: 0L)
            put("bytesOut", (lastStatus["bytesOut"] as? Long).takeIf { state == "connected" } ?: 0L)
            if (state == "connected") {
                put("transport", currentTransport())
                // Half status and the connection limit are only for requests without a plan, as in
                // traffic updates.
                if (active?.request?.autoPlan == null) {
                    currentConnectionLimit()?.let { put("connectionsLimit", it) }
                    putAll(buildHalfStatus())
                }
                put("rudpPort", SoftEtherVpnService.currentRudpPort())
                SoftEtherVpnService.currentRudpBulk()?.let { put("rudpBulk", it) }
                putAll(SoftEtherVpnService.currentRudpSockBufs())
                SoftEtherVpnService.currentNativeStats()?.let { putAll(it.accelBufStatus()) }
                SoftEtherVpnService.currentSizes()?.let { put("sizes", it) }
                SoftEtherVpnService.currentTlsSni()?.let { put("tlsSni", it) }
                put("udpActive", lastStatus["udpActive"] as? Boolean ?: false)
                putAll(EngineHelpers.cdnLaneParams(
                    if (currentTransport() == "cdnws") SoftEtherVpnService.currentCdnRoute() else null))
                // The requested MTU (plan, then request, then 1400), clamped, next to the one
                // the tunnel applied.
                TunnelMtu.statusKey(
                    TunnelMtu.clamp(
                        (if (active?.request?.autoPlan != null) SoftEtherVpnService.currentPlanMtu() else null)
                            ?: active?.request?.tuning?.mtu
                            ?: 1400,
                    ),
                    SoftEtherVpnService.appliedMtu.takeIf { it > 0 },
                )?.let { (key, value) -> put(key, value) }
            }
            if (state == "error") {
                // A held kill switch's code wins, then the plan's code, then the classified error.
                val planCode = SoftEtherVpnService.lastPlanErrorCode.takeIf {
                    active?.request?.autoPlan != null
                }
                // A held kill switch with no held code falls through to the plan's code, and then
                // to the classified error.
                val held = SoftEtherVpnService.killSwitchHeld
                val heldCode = SoftEtherVpnService.heldErrorCode
                // The proxy flag changes how errorReason reads the message and code.
                val hasProxy = session?.request?.proxyHost != null
                putAll(buildMap<String, Any?> {
                    put(
                        "errorCode",
                        (if (held) heldCode else null) ?: planCode
                            ?: EngineHelpers.errorReason(code, error, hasProxy),
                    )
                    put("errorMessage", error)
                    if (held) put("killSwitchHeld", true)
                })
            }
            putAll(buildPlanStatus(state))
            // The reconnecting status names why the previous session ended.
            val tracker = RtSession.tracker
            val cause = tracker.lastCause
            val detail = tracker.lastDetail
            putAll(buildMap<String, Any?> {
                if (state == "reconnecting") {
                    // Cause and detail are cleaned before publishing; a cleaned detail of "-" is
                    // left out.
                    put("endCause", SessionTracker.cleanCause(cause))
                    detail?.let { SessionTracker.cleanDetail(it) }
                        ?.takeUnless { it == "-" }
                        ?.let { put("endDetail", it) }
                }
            })
        }
        lastStatus = status
        listener?.accept(status)
    }

    /**
     * Publishes a bare error that replaces every earlier key, so counters and the server id
     * disappear. It leaves the session, the uptime and the planner as they are.
     */
    @JvmStatic
    fun publishError(code: String, message: String) {
        val held = SoftEtherVpnService.killSwitchHeld
        val status = buildMap<String, Any?> {
            put("state", "error")
            put("errorCode", code)
            put("errorMessage", message)
            if (held) put("killSwitchHeld", true)
        }
        lastStatus = status
        listener?.accept(status)
    }

    /** Status keys that every traffic update recomputes instead of carrying over. */
    val HALF_STATUS_KEYS =
        setOf("halfActive", "halfIgnored", "halfDeviation", "connectionsRaisedTo")

    /** The raised connection count and the service's half status for the current lane. */
    fun buildHalfStatus(): Map<String, Any?> {
        // UDP, DNS and ICMP report a flat lane.
        val transport = currentTransport()
        // Flat lanes report no raised connection count, and they tell the service which kind of
        // half status to return.
        val flatLane = transport == "udp" || transport == "dns" || transport == "icmp"
        val status = buildMap<String, Any?> {
            // connectionsRaisedTo appears only when the request has a CDN connection count.
            if (!flatLane) session?.request?.cdnConnections
                ?.let { put("connectionsRaisedTo", it) }
            putAll(SoftEtherVpnService.currentHalfStatus(flatLane))
        }
        return status.toMap()
    }

    /** Clears the held-kill-switch marker when the request calls for it. */
    fun clearHeldMarker(clearing: Boolean, keepForKillSwitch: Boolean) {
        // Without a stored context nothing is cleared.
        val context = appContext ?: return
        // KillSwitchHold decides from the explicit and system-start flags whether this request
        // clears the marker.
        if (!KillSwitchHold.clearsMarkerOnRequest(clearing, keepForKillSwitch)) return
        // A failure to clear is logged and not thrown, so the caller goes on.
        try {
            SoftEtherVpnService.heldMarker(context).clear()
        } catch (e: Exception) {
            RtLog.w("RaldaTiaVpn", "could not clear the held marker", e)
        }
    }

    /** Releases a run that cannot start and reports the denied permission. */
    @JvmStatic
    fun refuseRun(run: PlanRun, message: String) {
        // The intent is taken from the plan host and then marked finished before the error is
        // published.
        PlanHost.take(run.intent)
        PlanHost.finished(run.intent)
        publishError("permission_denied", message)
    }

    /** The plan's last event and, while connected, its effective settings. */
    fun buildPlanStatus(state: String): Map<String, Any?> {
        val active = session
        // Requests without a plan add no plan keys.
        if (active?.request?.autoPlan == null) return emptyMap()
        val status = buildMap<String, Any?> {
            // The last plan event is published under "auto" in every state; the effective settings
            // only while connected.
            PlanHost.lastEvent?.let { put("auto", it) }
            if (state == "connected") {
                SoftEtherVpnService.currentPlanEffective()?.let { put("effective", it) }
            }
        }
        return status.toMap()
    }

    /**
     * Name of the lane that is serving: the plan's lane when a plan has one, otherwise
     * the CDN transport or the service's transport mode.
     */
    fun currentTransport(): String {
        // The plan's lane wins when the service reports one. Otherwise the choice falls through to
        // the request's CDN flag and then to the service's mode.
        if (session?.request?.autoPlan != null) {
            SoftEtherVpnService.currentPlanLane()?.let { lane ->
                return when (lane) {
                    AutoLane.CDN_WSS -> "cdnws"
                    AutoLane.RESTRICTED_RUDP -> "udp"
                    AutoLane.RESTRICTED_DNS -> "dns"
                    AutoLane.RESTRICTED_ICMP -> "icmp"
                    else -> "tcp"
                }
            }
        }
        if (session?.request?.cdnTransport == true) return "cdnws"
        // Modes 0, 1 and 2 map to udp, dns and icmp; any other mode is tcp.
        return when (SoftEtherVpnService.currentTransportMode()) {
            0 -> "udp"
            1 -> "dns"
            2 -> "icmp"
            else -> "tcp"
        }
    }

    /** The service's connection count when it stays below the requested one, else null. */
    fun currentConnectionLimit(): Int? {
        val request = session?.request ?: return null
        val cap = SoftEtherVpnService.currentMaxConnections()
        // The requested count is the CDN connection count, else the tuning's maximum; with
        // neither, there is no limit.
        val raised = request.cdnConnections ?: request.tuning.maxConnections ?: return null
        // For example, a request for 8 with a cap of 4 returns 4. A cap of 8, or a cap of 0,
        // returns null.
        return cap.takeIf { it in 1 until raised }
    }
}
