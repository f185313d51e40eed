/*
 * The session controller, and FirstPassEnd: a first pass's two results, Done or Failed.
 */
package vn.lanriza.softether.controller

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import app.connection.jobs.ConnectionAttempt
import app.connection.jobs.DefaultNetworkCheck
import app.connection.jobs.DhcpNakCheck
import app.connection.jobs.DhcpOtherAddressCheck
import app.connection.jobs.DhcpRenewTask
import app.connection.jobs.InterruptRetryAction
import app.connection.jobs.NativeCallFunction
import app.connection.jobs.PrepareReconnectFunction
import app.connection.jobs.ReceiveLoop
import app.connection.jobs.ReconnectPass
import app.connection.jobs.SendPacketHandler
import app.connection.jobs.StartupRetry
import app.connection.jobs.TunErrorHandler
import app.connection.jobs.keepAliveLoop
import app.connection.jobs.nativeStateMonitor
import app.connection.jobs.planCutLoop
import app.connection.jobs.statsLogger
import app.diagnostics.ValueSupplier
import app.monitor.ConnectionTarget
import app.walk.ResourceTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.lanriza.softether.SoftEtherTrafficSnapshot
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.client.DhcpResult
import vn.lanriza.softether.client.NativeStats
import vn.lanriza.softether.client.SoftEtherClient
import vn.lanriza.softether.client.protocol.KeepAliveManager
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.log.RtSession
import vn.lanriza.softether.log.SessionEndCause
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ConnectionException
import vn.lanriza.softether.model.ConnectionState
import vn.lanriza.softether.model.ServerEndpoint
import vn.lanriza.softether.model.SoftEtherError
import vn.lanriza.softether.plan.AccelStartWatch
import vn.lanriza.softether.plan.AttemptResult
import vn.lanriza.softether.plan.NativeEffective
import vn.lanriza.softether.plan.PlanCommitGate
import vn.lanriza.softether.terminal.TunTerminal
import vn.lanriza.softether.util.AttemptWatchdog
import vn.lanriza.softether.util.CaBundle
import vn.lanriza.softether.util.ClientNodeInfo
import vn.lanriza.softether.util.DhcpRenewPlan
import vn.lanriza.softether.util.InstallIdentity
import vn.lanriza.softether.util.NativeAttemptGuard
import vn.lanriza.softether.util.ReconnectRules
import vn.lanriza.softether.util.ReconnectSchedule
import vn.lanriza.softether.util.RudpBulk
import vn.lanriza.softether.util.SendFailureGate
import vn.lanriza.softether.util.SystemStartRetry
import vn.lanriza.softether.util.TlsNames
import vn.lanriza.softether.util.TrafficSnapshotMailbox
import vn.lanriza.softether.util.VirtualMacPolicy

/**
 * One VPN session for the service: dials the engine (legacy connect or one plan attempt at a
 * time), builds the TUN through the service, runs the packet, keep-alive and stats loops of
 * app.connection.jobs, and reports a lost session through errorCallback (or onPlanSessionLost in
 * plan mode). destroyResources ends everything and completes [released].
 */
class ConnectionController(
    service: SoftEtherVpnService,
    @JvmField val config: ConnectionConfig,
    private val onState: (ConnectionState) -> Unit,
    @JvmField val errorCallback: (String, Int?) -> Unit,
    private val onTraffic: (SoftEtherTrafficSnapshot) -> Unit,
    @JvmField val generation: Int,
) {
    sealed class FirstPassEnd {
        data object Done: FirstPassEnd()
        data class Failed(val message: String, val code: Int?, val accountEnd: Boolean):
            FirstPassEnd()
    }

    @JvmField val vpnService: SoftEtherVpnService = service
    @JvmField val context: Context = service
    @JvmField val client = SoftEtherClient()
    @JvmField val attemptGuard = NativeAttemptGuard()
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @JvmField val stopped = AtomicBoolean(false)
    @JvmField @Volatile var state: ConnectionState = ConnectionState.DISCONNECTED

    @JvmField val bytesSent = AtomicLong()
    @JvmField val bytesReceived = AtomicLong()
    @JvmField val packetsSent = AtomicLong()
    @JvmField val packetsReceived = AtomicLong()
    @JvmField @Volatile var nativeStats: NativeStats? = null
    @Volatile var rudpBulk: RudpBulk.Info? = null

    @JvmField val sendErrorReporter = SendFailureGate()
    @JvmField val accelStartWatch = AccelStartWatch()
    @JvmField val protectedFds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** False after the server refused the lease, so the next reconnect asks for a fresh one. */
    @JvmField @Volatile var keepXid = true
    /** The plan's candidate endpoints (NativeCallFunction kind 13). */
    @JvmField @Volatile var entries: List<ServerEndpoint> = emptyList()

    @Volatile var systemStart = false
    @Volatile var planMode = false
    @Volatile var onPlanSessionLost: ((Boolean) -> Unit)? = null
    val cutLatch = PlanCommitGate()
    @Volatile var serverAnswered = false
    @Volatile var relaxedCutLimit = false

    /** Completed once destroyResources has released the native session. */
    val released: CompletableJob = Job()

    internal val backoffWait get() = vpnService.backoffWait
    private val backoff = ReconnectSchedule.Backoff()
    private val macPolicy = VirtualMacPolicy(ResourceTask(1, this), ValueSupplier(15))
    private val mailbox = TrafficSnapshotMailbox(scope, onTraffic)
    private val sessionJobs = mutableListOf<Job>()
    private val sessionEnded = AtomicBoolean(false)
    @Volatile private var terminal: TunTerminal? = null
    @Volatile private var activeConfig: ConnectionConfig = config
    @Volatile private var lastLoggedIn = false
    @Volatile private var lastEffective: NativeEffective? = null
    private val trafficLock = Any()
    private var lastIn = 0L
    private var lastOut = 0L
    private var lastTrafficMs = Long.MIN_VALUE

    val nativeHandle: Long get() = attemptGuard.handle
    val rudpPort: Int? get() = if (rudpBulk?.onRudp == true) activeConfig.primaryPort else null
    /** 0 udp, 1 dns, 2 icmp (the R-UDP lane), 3 tcp; -1 while not connected. */
    val transportMode: Int get() = rudpBulk?.takeIf { it.onRudp }?.lane ?: if (isConnected()) 3 else -1

    fun isConnected(): Boolean = state == ConnectionState.CONNECTED

    fun setState(newState: ConnectionState) {
        state = newState
        onState(newState)
    }

    fun mapNativeState(native: Int): ConnectionState? = when (native) {
        SoftEtherClient.STATE_CONNECTING -> ConnectionState.CONNECTING
        SoftEtherClient.STATE_NEGOTIATING -> ConnectionState.TLS_HANDSHAKE
        SoftEtherClient.STATE_AUTHENTICATING -> ConnectionState.AUTHENTICATING
        SoftEtherClient.STATE_DHCP -> ConnectionState.SESSION_SETUP
        SoftEtherClient.STATE_CONNECTED -> ConnectionState.CONNECTED
        SoftEtherClient.STATE_DISCONNECTED -> ConnectionState.DISCONNECTED
        SoftEtherClient.STATE_ERROR -> ConnectionState.ERROR
        else -> null
    }

    /**
     * A lost legacy session: CONNECTING (published as reconnecting), then passes over the targets
     * on the backoff until one connects; a refusal that ends the account is reported.
     */
    private suspend fun redial(cause: String) {
        closeSession()
        setState(ConnectionState.CONNECTING)
        backoff.reset()
        val lost: FirstPassEnd = FirstPassEnd.Failed("Session lost: $cause", null, false)
        val end = SystemStartRetry(backoff::nextWaitMs, backoff::reset) { backoffWait.await(it) }.run(
            lost,
            { RtSession.reconnect(it, 0L); ReconnectPass(this)(it) },
            { NativeCallFunction(this, 8).invoke(it) as Boolean },
            { NativeCallFunction(this, 15).invoke(it) as Boolean },
        )
        if (end is FirstPassEnd.Failed && !stopped.get()) errorCallback(end.message, end.code)
    }

    /** Legacy connect: returns once CONNECTED; a system start walks again until it connects. */
    suspend fun connect() {
        val first = pass(0)
        val end = if (!systemStart) first else {
            SystemStartRetry(backoff::nextWaitMs, backoff::reset) { StartupRetry(this)(it) }.run(
                first,
                { ReconnectPass(this)(it) },
                { NativeCallFunction(this, 8).invoke(it) as Boolean },
                { NativeCallFunction(this, 15).invoke(it) as Boolean },
            )
        }
        if (end is FirstPassEnd.Failed) throw ConnectionException(end.message, end.code ?: SoftEtherError.UNKNOWN)
    }

    /** One more pass over the targets after a failed first pass (ReconnectPass). */
    suspend fun reconnect(attempt: Int): FirstPassEnd = pass(attempt)

    private suspend fun pass(attempt: Int): FirstPassEnd = try {
        connectToTargets(attempt)
        FirstPassEnd.Done
    } catch (e: ConnectionException) {
        val code = e.code
        FirstPassEnd.Failed(e.message ?: "Connection failed", code, code != null && SoftEtherError.isTerminalRejection(code))
    }

    /** Tries each target of the active config in turn; attempt 0 connects, later ones reconnect. */
    suspend fun connectToTargets(attempt: Int) {
        var last: ConnectionException? = null
        for (target in targets(activeConfig)) {
            if (stopped.get()) throw CancellationException("Connection cancelled")
            try {
                ConnectionAttempt(this, target, attempt)()
                return
            } catch (e: ConnectionException) {
                last = e
                RtLog.w(TAG, "Connect attempt failed: ${e.message}")
                if (stopped.get()) throw CancellationException("Connection cancelled")
                val code = e.code
                if (code != null && SoftEtherError.isTerminalRejection(code)) throw e
                if (planMode && cutLatch.isCut()) throw e
            }
        }
        throw last ?: ConnectionException("No server to connect to", SoftEtherError.CONNECT_FAILED)
    }

    private fun targets(cfg: ConnectionConfig): List<ConnectionTarget> {
        if (cfg.serverEndpoints.isNotEmpty()) {
            return cfg.serverEndpoints.map { ConnectionTarget(it.dial, it.port, it.tlsName, it) }
        }
        val list = mutableListOf(ConnectionTarget(cfg.primaryHost, cfg.primaryPort, cfg.primarySni, null))
        if (cfg.fallbackHost.isNotEmpty()) {
            val port = if (cfg.fallbackPort > 0) cfg.fallbackPort else cfg.primaryPort
            list += ConnectionTarget(cfg.fallbackHost, port, cfg.secondarySni, null)
        }
        return list
    }

    /** Asks the engine to prepare a reconnect of the old session, then dials [target]. */
    suspend fun reconnectOnce(target: ConnectionTarget) {
        attemptGuard.withHandle<Any?>(null) { PrepareReconnectFunction(this, false).invoke(it) }
        connect(target)
    }

    /** Dials [target] on a fresh handle; on success the session runs, else ConnectionException. */
    suspend fun connect(target: ConnectionTarget) {
        if (stopped.get()) throw CancellationException("Connection cancelled")
        closeSession()
        attemptGuard.setHandle(client.nativeCreate())
        val gen = attemptGuard.generation
        setState(ConnectionState.CONNECTING)
        val monitor = scope.launch { nativeStateMonitor() }
        val code = try {
            runAttempt("Connect", planMode) { withContext(Dispatchers.IO) { dial(target, gen) } }
        } finally {
            monitor.cancel()
        }
        if (code == 0 && (!planMode || cutLatch.tryCommit())) {
            val dhcp = attemptGuard.withHandle<DhcpResult?>(null, gen) { client.nativeGetDhcpResult(it) }
            if (dhcp != null) {
                try {
                    startSession(gen, dhcp)
                    return
                } catch (e: Exception) {
                    closeSession()
                    throw e
                }
            }
        }
        val failure = failureOf(gen, if (code == 0) SoftEtherError.TIMED_OUT else code)
        closeSession()
        throw failure
    }

    private fun dial(target: ConnectionTarget, gen: Long): Int {
        val cfg = activeConfig
        val names = TlsNames.INSTANCE
        val sniMode = names.sniMode(target.host, target.tlsName, cfg.sniFallbackMode, true, false)
        val verifyName = names.verifyName(target.host, target.tlsName)
        val ca = if (cfg.certInsecure) null else runCatching { CaBundle.INSTANCE.pem(context) }.getOrNull()
        val uniqueId = InstallIdentity.INSTANCE.uniqueId(context.noBackupFilesDir)
        val mac = macPolicy.mac()
        val node = ClientNodeInfo.INSTANCE
        val family = node.deviceFamily(
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            context.resources.configuration.smallestScreenWidthDp,
        )
        val os = node.osProductId(Build.VERSION.RELEASE ?: "", Build.ID ?: "")
        val duplex = DuplexModeSelector.resolve(context, cfg)
        return attemptGuard.withHandle(SoftEtherClient.ERR_INTERNAL, gen) { h ->
            client.nativeConnect(
                h, target.host, target.port, cfg.hubName, cfg.username, cfg.password, sniMode, verifyName,
                ca, uniqueId, mac, family, os, node.productVersionNumber(cfg.clientVersion), duplex,
            ) { vpnService.protect(it) }
        }
    }

    private fun failureOf(gen: Long, code: Int): ConnectionException {
        var errorCode = code
        var serverError = 0
        var status: IntArray? = null
        attemptGuard.withHandle(Unit, gen) { h ->
            errorCode = client.nativeGetErrorCode(h).takeIf { it != 0 } ?: code
            serverError = client.nativeGetServerError(h)
            status = client.nativeGetConnectStatus(h)
        }
        val noLease = VirtualMacPolicy.Companion(null).isNoLease(status)
        // No address for this MAC: the next dial uses a one-off MAC.
        if (noLease) macPolicy.noteNoLease()
        if ((status?.getOrNull(4) ?: 0) >= 4) serverAnswered = true
        lastLoggedIn = noLease
        lastEffective = effective(gen)
        return ConnectionException.fromNative(errorCode, serverError, activeConfig.password.isNotEmpty())
    }

    private fun effective(gen: Long?): NativeEffective? =
        attemptGuard.withHandle<NativeEffective?>(null, gen) { NativeCallFunction(this, 4).invoke(it) as NativeEffective? }

    /**
     * Runs one connect attempt under two watchdogs: the first interrupts it, the second (if it
     * still has not returned) gives up or keeps re-interrupting by [reinterrupt].
     */
    suspend fun <T> runAttempt(name: String, reinterrupt: Boolean, block: suspend () -> T): T {
        val deadline = if (reinterrupt) ReconnectRules.HardDeadline.REINTERRUPT else ReconnectRules.HardDeadline.REPORT_TIMEOUT
        val returned = AtomicBoolean(false)
        val retryJob = AtomicReference<Job>()
        val interrupt = AttemptWatchdog(ATTEMPT_TIMEOUT_MS, this::interruptAttempt, {})
        val hard = AttemptWatchdog(ATTEMPT_TIMEOUT_MS + INTERRUPT_GRACE_MS, {
            if (!returned.get()) InterruptRetryAction(deadline, name, this, retryJob, returned).invoke()
        }, {})
        try {
            return block()
        } finally {
            returned.set(true)
            interrupt.cancel()
            hard.cancel()
        }
    }

    /** Aborts a connect in flight: the engine's blocking connect returns. */
    fun interruptAttempt() {
        RtLog.w(TAG, "Interrupting the connect attempt")
        attemptGuard.withHandle(Unit) { client.nativeCancel(it) }
        attemptGuard.withHandle<Any?>(null) { NativeCallFunction(this, 0).invoke(it) }
    }

    private fun startSession(gen: Long, dhcp: DhcpResult) {
        val pfd = vpnService.establishVpnInterface(activeConfig, generation, dhcp)
            ?: throw ConnectionException("The VPN interface was not established", SoftEtherError.UNKNOWN)
        protectLateSockets(gen)
        val terminal = TunTerminal(pfd)
        this.terminal = terminal
        val keepAlive = KeepAliveManager()
        val send = SendPacketHandler(this, gen, terminal)
        val tunError = TunErrorHandler(0, gen, this)
        sessionEnded.set(false)
        RtSession.began(if (planMode) "plan" else null, if (activeConfig.cdnTransport) "cdnws" else "tcp", null, activeConfig.primaryHost)
        setState(ConnectionState.CONNECTED)
        terminal.start({ buf, off, len -> send.invoke(buf, off, len) }, { tunError.invoke(it) })
        val renewPlan = if (dhcp.leaseTime > 0) DhcpRenewPlan(dhcp.leaseTime.toLong(), SystemClock.elapsedRealtime()) else null
        @Suppress("UNCHECKED_CAST")
        val receive = ReceiveLoop(this, gen, keepAlive, terminal, null) as suspend CoroutineScope.() -> Unit
        synchronized(sessionJobs) {
            sessionJobs += scope.launch(block = receive)
            sessionJobs += scope.launch {
                keepAliveLoop(AtomicBoolean(true), renewPlan, Ref.ObjectRef(), Ref.BooleanRef(), gen, keepAlive)
            }
            sessionJobs += scope.launch { statsLogger() }
        }
        RtLog.d(TAG, "Session $gen connected")
    }

    /** Protects the engine's sockets opened after connect (NAT-T UDP) from the tunnel. */
    fun protectLateSockets(gen: Long) {
        attemptGuard.withHandle<Any?>(null, gen) { NativeCallFunction(this, 19).invoke(it) }
    }

    fun notifyTraffic() {
        val now = System.nanoTime() / 1_000_000L
        val snapshot = synchronized(trafficLock) {
            if (lastTrafficMs != Long.MIN_VALUE && now - lastTrafficMs < TRAFFIC_INTERVAL_MS) return
            val inBytes = bytesReceived.get()
            val outBytes = bytesSent.get()
            val interval = if (lastTrafficMs == Long.MIN_VALUE) 0L else now - lastTrafficMs
            val s = SoftEtherTrafficSnapshot(inBytes, outBytes, System.currentTimeMillis(), inBytes - lastIn, outBytes - lastOut, interval)
            lastIn = inBytes
            lastOut = outBytes
            lastTrafficMs = now
            s
        }
        mailbox.post(snapshot)
    }

    fun refreshStats() {
        attemptGuard.withHandle(Unit) { h ->
            val raw = client.nativeGetStats(h)
            if (raw != null && raw.size >= 13) {
                nativeStats = NativeStats(
                    raw[0], raw[1], raw[2], raw[3], raw[4], raw[5], raw[6], raw[7],
                    raw[8] != 0L, raw[9] != 0L, raw[10] != 0L, raw[11], raw[12],
                )
            }
            rudpBulk = RudpBulk.Info.fromNative(client.nativeGetRudpBulk(h))
        }
        notifyTraffic()
    }

    /** Renews the lease once; false ends renewals for the session (DhcpRenewTask). */
    fun renewDhcpLease(plan: DhcpRenewPlan, phase: DhcpRenewPlan.Phase, gen: Long): Boolean {
        val result = attemptGuard.withHandle(SoftEtherClient.RENEW_NOT_CONNECTED, gen) {
            NativeCallFunction(this, 22).invoke(it) as Int
        }
        return when (result) {
            SoftEtherClient.RENEW_ACK -> {
                val lease = attemptGuard.withHandle<DhcpResult?>(null, gen) { client.nativeGetDhcpResult(it) }
                plan.acked((lease?.leaseTime ?: 0).toLong(), SystemClock.elapsedRealtime())
                true
            }
            SoftEtherClient.RENEW_NO_ANSWER -> {
                plan.unanswered()
                RtLog.w(TAG, "DHCP $phase got no answer (${plan.failedAttempts} unanswered)")
                true
            }
            SoftEtherClient.RENEW_NAK -> {
                keepXid = false
                scope.launch { DhcpNakCheck(this@ConnectionController, DHCP_CHECK_DELAY_MS)() }
                false
            }
            SoftEtherClient.RENEW_OTHER_ADDRESS -> {
                keepXid = false
                scope.launch { DhcpOtherAddressCheck(this@ConnectionController, DHCP_CHECK_DELAY_MS)() }
                false
            }
            else -> false
        }
    }

    suspend fun dhcpRenewTask(plan: DhcpRenewPlan, send: DhcpRenewPlan.Action.Send, sessionId: Long, running: AtomicBoolean) {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, DhcpRenewTask(this, plan, send, sessionId, running, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Checks the session again after [delayMs]: a lost lease ends it; a new default network ends
     * it only when the engine no longer reports it connected.
     */
    suspend fun scheduleCheck(delayMs: Long, reason: String) {
        if (delayMs > 0) delay(delayMs)
        if (!isConnected() || stopped.get()) return
        val gen = attemptGuard.generation
        val native = attemptGuard.withHandle(0, gen) { NativeCallFunction(this, 23).invoke(it) as Int }
        if (reason != "default_network" || mapNativeState(native) != ConnectionState.CONNECTED) {
            reportSessionError(gen, reason, 4)
        }
    }

    suspend fun reportSessionError(sessionId: Long, detail: String, code: Int) {
        endSession(sessionId, false, detail, detail, code)
    }

    suspend fun teardownWithReport(remote: Boolean, sessionId: Long, cause: String, detail: String) {
        endSession(sessionId, remote, cause, detail, null)
    }

    /** Ends session [sessionId] once: the plan re-dials it, a legacy session reports the error. */
    internal fun endSession(sessionId: Long, abort: Boolean, cause: String, detail: String, code: Int?) {
        if (stopped.get() || sessionId != attemptGuard.generation || !sessionEnded.compareAndSet(false, true)) return
        val reason = attemptGuard.withHandle(SoftEtherClient.TERM_NONE, sessionId) {
            NativeCallFunction(this, 14).invoke(it) as Int
        }
        val remote = reason == SoftEtherClient.TERM_REMOTE_DISCONNECT
        RtLog.w(TAG, "Session lost: $cause ($detail), terminal=$reason")
        if (abort) attemptGuard.withHandle<Any?>(null, sessionId) { NativeCallFunction(this, 24).invoke(it) }
        RtSession.lost(if (remote || reason == SoftEtherClient.TERM_PEER_CLOSED) SessionEndCause.SERVER_CLOSED else cause, detail)
        val planLost = onPlanSessionLost
        if (planMode && planLost != null) {
            closeSession()
            setState(ConnectionState.CONNECTING)
            planLost(remote)
        } else if (!remote && !planMode) {
            scope.launch { redial(cause) }
        } else {
            errorCallback("Session lost: $cause", if (remote) SoftEtherError.REMOTE_DISCONNECT else code)
        }
    }

    fun onNetworkChanged(available: Boolean) {
        if (stopped.get()) return
        protectedFds.clear()
        if (available && isConnected()) scope.launch { DefaultNetworkCheck(this@ConnectionController)() }
    }

    /** The underlying MTU changed: the engine negotiates its packet size again. */
    fun sizeNetworkChanged() {
        if (stopped.get()) return
        scope.launch { attemptGuard.withHandle<Any?>(null) { NativeCallFunction(this@ConnectionController, 9).invoke(it) } }
    }

    fun planPrepare(candidates: List<ServerEndpoint>, cdnEdgeIps: List<String>) {
        entries = candidates
        RtLog.d(TAG, "Plan: ${candidates.size} candidates, ${cdnEdgeIps.size} CDN edges")
    }

    /** With the kill switch on, traffic is blocked by an empty interface before the first dial. */
    fun blockBeforeFirstDial() {
        if (config.disconnectKillSwitch) vpnService.establishVpnInterface(config, generation)
    }

    /** One plan attempt with [cfg]; the cut loop aborts it once its window has ended. */
    suspend fun runPlanAttempt(
        cfg: ConnectionConfig,
        endpoint: ServerEndpoint?,
        answerWindowMs: Long,
        nodeWindowMs: Long,
        stageWindowMs: Long,
        mapErr: (Int?, String?) -> String,
    ): AttemptResult {
        activeConfig = cfg
        val epoch = cutLatch.reset()
        serverAnswered = false
        relaxedCutLimit = endpoint?.kind == ServerEndpoint.KIND_CDN_WS
        lastEffective = null
        lastLoggedIn = false
        val start = SystemClock.elapsedRealtime()
        val cut = scope.launch { planCutLoop(start, answerWindowMs, nodeWindowMs, stageWindowMs, epoch) }
        return try {
            connectToTargets(0)
            AttemptResult.Connected(effective(null) ?: NativeEffective())
        } catch (e: ConnectionException) {
            AttemptResult.Failed(
                mapErr(e.code, e.message),
                answered = serverAnswered,
                windowEnded = cutLatch.isCut(),
                native = lastEffective,
                loggedIn = lastLoggedIn,
                cancelled = stopped.get(),
            )
        } finally {
            cut.cancel()
        }
    }

    private fun closeSession() {
        val jobs = synchronized(sessionJobs) { sessionJobs.toList().also { sessionJobs.clear() } }
        jobs.forEach { it.cancel() }
        terminal?.close()
        terminal = null
        // The socket is closed first: the guard's fair lock would queue the destroy behind a
        // receive blocked on it.
        attemptGuard.withHandle<Any?>(null) { NativeCallFunction(this, 0).invoke(it) }
        val handle = attemptGuard.detach()
        attemptGuard.destroy(handle) { NativeCallFunction(this, 1).invoke(it) }
    }

    /** Ends the session and releases everything; safe to call more than once. */
    fun destroyResources() {
        stopped.set(true)
        RtSession.end(SessionEndCause.USER)
        try {
            closeSession()
        } finally {
            mailbox.close()
            scope.cancel()
            if (state != ConnectionState.DISCONNECTED) setState(ConnectionState.DISCONNECTED)
            released.complete()
        }
    }

    /** A controller that lost the race to a newer session: never connects, releases at once. */
    fun markCancelled() {
        destroyResources()
    }

    companion object {
        private const val TAG = "ConnectionController"
        const val ATTEMPT_TIMEOUT_MS = 45_000L
        const val INTERRUPT_GRACE_MS = 5_000L
        const val TRAFFIC_INTERVAL_MS = 1_000L
        const val DHCP_CHECK_DELAY_MS = 1_000L
    }
}
