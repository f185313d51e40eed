/*
 * The VPN service. CONNECT starts a session (legacy: ConnectVpnCoroutine; plan: startPlanCoroutine)
 * under a new generation and one TunGate; DISCONNECT, the notification's Disconnect action and a
 * revocation end it. The service builds the TUN interface, keeps the foreground notification with
 * the state and byte counts, follows the underlying networks on its handler thread and, with the
 * kill switch on, holds a blocking interface after a failure (HeldBlock, KillSwitchRestore).
 */
package vn.lanriza.softether

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.format.Formatter
import app.connection.jobs.NativeCallFunction
import app.walk.BackoffDelay
import app.walk.DestroyAndReleaseJob
import app.walk.DestroyAwaitJob
import app.walk.DestroyControllerJob
import app.walk.DestroySupersededJob
import app.walk.MtuRejectHandler
import app.walk.ResourceTask
import app.walk.ServiceFactory
import app.walk.StateClaimTask
import app.walk.StopServiceCheck
import app.walk.StopServiceJob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import vn.lanriza.softether.client.DhcpResult
import vn.lanriza.softether.client.NativeStats
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLink
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.CdnLaneStatus
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ConnectionState
import vn.lanriza.softether.plan.AutoLane
import vn.lanriza.softether.plan.HostIntent
import vn.lanriza.softether.plan.NativeEffective
import vn.lanriza.softether.plan.PlanEffective
import vn.lanriza.softether.plan.PlanExecutor
import vn.lanriza.softether.plan.PlanHost
import vn.lanriza.softether.plan.PlanRecovery
import vn.lanriza.softether.plan.PlanRun
import vn.lanriza.softether.plan.WalkResult
import vn.lanriza.softether.util.BackoffWait
import vn.lanriza.softether.util.HeldBlock
import vn.lanriza.softether.util.HostResolver
import vn.lanriza.softether.util.KillSwitchHeldMarker
import vn.lanriza.softether.util.NetworkChangePolicy
import vn.lanriza.softether.util.SizeNegotiation
import vn.lanriza.softether.util.StateDelivery
import vn.lanriza.softether.util.TunGate
import vn.lanriza.softether.util.TunReplacement
import vn.lanriza.softether.util.TunnelMtu
import vn.lanriza.softether.util.UsableNetworkGate

/**
 * Only one instance is reachable at a time, through instance, which onCreate sets and onDestroy
 * clears; the companion keeps the listeners, hooks and last-error fields that outlive a service
 * instance.
 */
class SoftEtherVpnService : VpnService() {

    /**
     * Receives every publishState call; within this class a non-empty assignedIp is passed only
     * with CONNECTED.
     */
    interface StateListener {
        fun onSoftEtherStateChanged(state: String, assignedIp: String)
    }

    /**
     * Called for each snapshot on the thread that calls handleTrafficUpdate, before the
     * notification's byte line is refreshed.
     */
    interface TrafficListener {
        fun onSoftEtherTrafficUpdated(snapshot: SoftEtherTrafficSnapshot)
    }

    /** The session counter: CONNECT and every stop bump it, and each piece compares it. */
    @JvmField @Volatile var generation = 0

    /** Ties the TUN device to the live generation. */
    @JvmField val establishGuard = TunGate<ParcelFileDescriptor>(closeTun)

    /**
     * Set together with the generation bump in stopSession and cleared by a new CONNECT or a
     * held-block restore; fireNetworkDecision treats it like a user cancel.
     */
    @JvmField @Volatile var stopping = false
    /**
     * True only after finishWalk sees a connection; cleared at connect, stop and endWithError. It
     * drives the notification title, the network gate and currentPlanEffective.
     */
    @JvmField @Volatile var connected = false
    /**
     * True after a stop that was not an error, so the network gate asks for no reconnect.
     */
    @JvmField @Volatile var cancelledByUser = false
    /**
     * The live session's controller; every teardown path swaps it to null first and destroys the
     * old one off the main thread, so no other path picks it up.
     */
    @JvmField @Volatile var controller: ConnectionController? = null
    /**
     * The controller a stopSession is still tearing down through StopServiceCheck.
     */
    @JvmField @Volatile var staleController: ConnectionController? = null

    /** The config a session starts from before any CONNECT (the always-on restore uses it). */
    @JvmField val initialValue = ConnectionConfig()
    /**
     * Replaced on each CONNECT; holdBlock and finishWalk read it for the hosts and the kill-switch
     * setting.
     */
    @Volatile private var config: ConnectionConfig = initialValue

    /**
     * Guards generation bumps, endedGeneration and pendingStateTask, so a bump cannot interleave
     * with the checks made against it.
     */
    @JvmField val stateLock = Any()
    /**
     * At most one delayed state delivery is queued; handleConnectionState removes the old one
     * before queuing another.
     */
    @JvmField var pendingStateTask: StateClaimTask? = null
    private val stateDelivery = StateDelivery()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * notifyStatus rebuilds the notification from stateText, showByteCount and byteLine.
     */
    @Volatile private var stateText: String = ""
    @Volatile private var showByteCount = false
    @Volatile private var byteLine: String? = null
    @Volatile private var assignedIp: String = ""
    /**
     * Keeps onDestroy from publishing DISCONNECTED over an ERROR the app has already been sent.
     */
    @Volatile private var endedWithError = false
    /**
     * The generation that last ended with an error, so endWithError acts at most once per
     * generation.
     */
    @Volatile private var endedGeneration = 0

    // Plan path.
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @JvmField @Volatile var planJob: Job? = null
    /**
     * Effective settings of the connected plan; currentPlanEffective returns them only while
     * connected.
     */
    @JvmField @Volatile var planResults: Map<String, Any?>? = null
    @Volatile var planExecutor: PlanExecutor? = null
    @Volatile var lastAttemptFailure: String? = null
    @Volatile private var connectJob: Job? = null
    @Volatile private var planRecovery: PlanRecovery? = null
    /**
     * Fed by onUnderlyingCandidate; once it reports a usable network, backoffWait is woken.
     */
    val underlyingNetworks = UsableNetworkGate()
    internal val backoffWait = BackoffWait()

    // Networks, all handled on handlerThread.
    val networkPolicy = NetworkChangePolicy()
    @Volatile var underlyingMtu = 0
    @Volatile var treatAvailableAsCandidate = false
    /**
     * The last non-VPN network seen, read by RtLink through the lambda given in onCreate.
     */
    @Volatile private var underlyingNetwork: Network? = null
    @JvmField val handlerThread = HandlerThread("softether-network")
    /**
     * Built on first use from ServiceFactory kind 2; handlerFactory's cast turns that object into
     * the lazy initializer.
     */
    private val networkHandler: Handler by lazy(handlerFactory(ServiceFactory(this, 2)))
    /**
     * One task object, so applyNetworkStep can remove a pending run before posting it again.
     */
    private val debounceTask = OnNetworkThreadTask { fireNetworkDecision() }
    /**
     * Each callback only posts a task to networkHandler, so all network state changes run in order
     * on one thread whichever thread delivered them.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkHandler.post(NetworkAvailableTask(this@SoftEtherVpnService, network))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            networkHandler.post(NetworkCapabilitiesTask(this@SoftEtherVpnService, network, networkCapabilities))
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            networkHandler.post(LinkPropertiesTask(network, this@SoftEtherVpnService, linkProperties))
        }

        override fun onLost(network: Network) {
            networkHandler.post(NetworkLostTask(network, this@SoftEtherVpnService))
        }
    }

    // Held block.
    @JvmField @Volatile var killSwitchEngaged = false
    /**
     * Set only once heldBlock holds a block and cleared by liftHeld; notifyStatus and onDestroy
     * read it.
     */
    @JvmField @Volatile var blockHeld = false
    /**
     * Per-host IPv4 address lists, filled by holdBlock or, on a restore, from the held marker.
     */
    @JvmField @Volatile var blockDetails: Map<String, List<String>> = emptyMap()
    private val heldBlock: HeldBlock<ParcelFileDescriptor> by lazy(heldBlockFactory(ServiceFactory(this, 1)))
    /**
     * The interface the service owns now; establishVpnInterface replaces it through TunReplacement
     * and holdBlock drops it once the block owns the descriptor.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null

    fun heldBlock(): HeldBlock<ParcelFileDescriptor> = heldBlock

    /** Whether a kill-switch block is held now. */
    fun blockHeld(): Boolean = blockHeld

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion accessors can reach this service.
        instance = this
        // The thread must run before networkHandler is used below in the API 31+ registration.
        handlerThread.start()
        // RtLink reads the current underlying network on demand through this lambda.
        RtLink.attach(this) { underlyingNetwork }
        // The underlying networks: the best non-VPN network with internet.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ the callback follows the one network the system best matches to the
                // request; older versions get callbacks for every network with internet.
                connectivityManager()?.registerBestMatchingNetworkCallback(request, networkCallback, networkHandler)
            } else {
                connectivityManager()?.registerNetworkCallback(request, networkCallback)
            }
        } catch (e: RuntimeException) {
            // A registration failure is only logged; the service runs on without following
            // networks.
            RtLog.w(TAG, "Network callback not registered", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // Sent by startForegroundService: foreground first, whatever follows.
                startForeground(NOTIFICATION_ID, buildNotification())
                handleConnect(intent)
            }
            ACTION_DISCONNECT -> {
                // The app did its own bookkeeping before sending the intent.
                if (!intent.getBooleanExtra("stopIntentTaken", false)) onNotificationStop?.invoke(applicationContext)
                stopSession(false)
            }
            ACTION_NOTIFICATION_STOP -> {
                onNotificationStop?.invoke(applicationContext)
                stopSession(false)
            }
            ACTION_HELD_RECONNECT -> {
                RtLog.d(TAG, "Held block: reconnect")
                // When the hook is missing or returns false, the held block stays up and nothing
                // is stopped.
                if (heldReconnectStarter?.invoke(applicationContext) != true) {
                    RtLog.w(TAG, "Held block: nothing to reconnect; the block stays")
                }
            }
            ACTION_HELD_OFF -> {
                RtLog.d(TAG, "Held block: turned off")
                // The user ends the VPN: the app's side of a stop runs, as for the Disconnect action.
                onNotificationStop?.invoke(applicationContext)
                stopSession(false)
            }
            // No action (a sticky restart) or the VPN service interface action (a start by the
            // system) goes to startAlwaysOn.
            null, SERVICE_INTERFACE -> startAlwaysOn()
            else -> RtLog.w(TAG, "Unknown start action ${intent.action}")
        }
        // START_STICKY has the system restart the service after it is killed, with a null intent
        // that lands in startAlwaysOn.
        return START_STICKY
    }

    /**
     * Losing the VPN to the system or another app is handled like the notification's stop.
     */
    override fun onRevoke() {
        RtLog.d(TAG, "VPN revoked by the system")
        onNotificationStop?.invoke(applicationContext)
        stopSession(false)
    }

    override fun onDestroy() {
        // Cleared first so the companion accessors stop reaching this instance during teardown.
        instance = null
        try {
            connectivityManager()?.unregisterNetworkCallback(networkCallback)
        } catch (e: RuntimeException) {
            RtLog.w(TAG, "Network callback not unregistered", e)
        }
        RtLink.detach()
        stopping = true
        // Bumping the generation makes every pending piece of the current session see itself as
        // stale.
        generation++
        establishGuard.revoke()
        val c = controller
        controller = null
        // Runs outside the service scope, which is cancelled below.
        CoroutineScope(Dispatchers.IO).launch(block = job(DestroyAndReleaseJob(null, this, c)))
        heldBlock.lift(false)
        serviceScope.cancel()
        handlerThread.quitSafely()
        // An error or a held block has already told the app; otherwise the app learns here that
        // the VPN is off.
        if (!endedWithError && !blockHeld) publishState(ConnectionState.DISCONNECTED.name, "")
        super.onDestroy()
    }

    private fun handleConnect(intent: Intent) {
        @Suppress("DEPRECATION")
        val cfg = intent.getParcelableExtra<ConnectionConfig>("config")
        // Without a config the intent is dropped; the foreground notification started by
        // onStartCommand stays.
        if (cfg == null) {
            RtLog.e(TAG, "CONNECT without a config")
            return
        }
        val systemStart = intent.getBooleanExtra("systemStart", false)
        // A planSeq extra selects the plan path; without it the legacy connect runs.
        val planSeq = if (intent.hasExtra("planSeq")) intent.getLongExtra("planSeq", 0L) else null
        // The new generation is taken under stateLock so it cannot interleave with a stop's bump
        // or endWithError's check.
        val gen = synchronized(stateLock) { ++generation }
        establishGuard.open(gen)
        stopping = false
        connected = false
        cancelledByUser = false
        endedWithError = false
        // The companion's error fields are process-wide, so each CONNECT clears what the previous
        // session left.
        lastErrorMessage = null
        lastErrorCode = null
        lastPlanErrorCode = null
        config = cfg
        killSwitchEngaged = cfg.disconnectKillSwitch
        assignedIp = ""
        stateText = getString(R.string.softether_connecting)
        showByteCount = false
        byteLine = null
        // Running connect and plan jobs are cancelled; anything they report later carries the old
        // generation.
        connectJob?.cancel()
        planJob?.cancel()
        planExecutor = null
        planResults = null
        startForeground(NOTIFICATION_ID, buildNotification())
        // The prior controller is detached before the new session starts, so nothing reaches it
        // through controller.
        val prior = controller
        controller = null
        if (planSeq != null) {
            // A null run means the intent is no longer current: the prior controller is destroyed
            // and the service stops under gen.
            val run = PlanHost.take(HostIntent(PlanHost.hostEpoch, planSeq))
            if (run == null) {
                RtLog.w(TAG, "Plan intent $planSeq is no longer current; nothing to walk")
                if (prior != null) serviceScope.launch(Dispatchers.IO, block = job(DestroySupersededJob(prior, null)))
                serviceScope.launch(Dispatchers.IO, block = job(StopServiceJob(this, gen, null)))
                return
            }
            // The prior session is torn down and awaited; the walk starts once it is released.
            val host = prior?.let { p ->
                CompletableDeferred<Boolean>().also { done ->
                    serviceScope.launch(Dispatchers.IO) {
                        done.complete(withContext(Dispatchers.IO, job<Boolean>(DestroyAwaitJob(null, this@SoftEtherVpnService, p))))
                    }
                }
            }
            // Recovery waits through BackoffDelay, and fireNetworkDecision reaches it through
            // planRecovery on a network change.
            val recovery = PlanRecovery({ BackoffDelay(this).invoke(it) == true }, log = { RtLog.d(TAG, it) })
            planRecovery = recovery
            planJob = serviceScope.launch {
                // ArrayList copies the endpoint list, so the walk and the config do not share one
                // list.
                startPlanCoroutine(host, this@SoftEtherVpnService, cfg, gen, run, ArrayList(cfg.serverEndpoints),
                    prior != null, recovery, cfg.proxyHost.isNotEmpty())
            }
        } else {
            // On the legacy path the prior controller's teardown runs alongside the new connect,
            // which also receives prior.
            if (prior != null) serviceScope.launch(Dispatchers.IO, block = job(DestroySupersededJob(prior, null)))
            connectJob = serviceScope.launch {
                ConnectVpnCoroutine(this@SoftEtherVpnService, prior, gen, cfg, systemStart).run(this)
            }
        }
    }

    /** Always-on: the system started the service without a request. */
    private fun startAlwaysOn() {
        // startForeground comes first on this path too, before any hook decides whether anything
        // runs.
        startForeground(NOTIFICATION_ID, buildNotification())
        // A started saved request ends the work here; otherwise the held-block marker decides.
        if (alwaysOnStarter?.invoke(applicationContext) == true) return
        // An unreadable marker counts as none, so the service stops.
        val held = try {
            heldMarker(this).read()
        } catch (e: Exception) {
            null
        }
        if (held == null) {
            RtLog.d(TAG, "Always-on start: no saved request")
            stopSession(false)
            return
        }
        // No request to start, but a block was held: bring the block back.
        val gen = synchronized(stateLock) { ++generation }
        // The fresh generation, as in handleConnect, owns the restored block.
        establishGuard.open(gen)
        stopping = false
        blockDetails = held.hosts
        killSwitchEngaged = true
        // initialValue, not config, is passed, since no CONNECT has set one on this path.
        serviceScope.launch(Dispatchers.IO, block = job(KillSwitchRestore(this, initialValue, gen, held, held.errorCode, null)))
    }

    /** Ends the session: the common part of DISCONNECT, the notification's stop, revoke and shutdown. */
    private fun stopSession(error: Boolean) {
        // stopping is set inside the same lock as the bump, so the two change together.
        val gen = synchronized(stateLock) {
            stopping = true
            ++generation
        }
        // An error stop leaves cancelledByUser false, so the gate does not treat the end as the
        // user's.
        cancelledByUser = !error
        connected = false
        establishGuard.revoke()
        connectJob?.cancel()
        planJob?.cancel()
        planExecutor = null
        planRecovery = null
        if (!error) {
            // A stop by the user ends without an error, also after a held block: onDestroy tells the app.
            liftHeld()
            endedWithError = false
        }
        stateText = getString(if (error) R.string.softether_disconnected_by_error else R.string.softether_disconnecting)
        showByteCount = false
        notifyStatus()
        // The controller is swapped out before its stop is launched, so no other path reaches it.
        val c = controller
        controller = null
        if (c != null) {
            // Kept as staleController while StopServiceCheck stops it under gen; without a
            // controller the service stops directly.
            staleController = c
            serviceScope.launch { StopServiceCheck(this@SoftEtherVpnService, gen, c).invoke() }
        } else {
            serviceScope.launch(Dispatchers.IO, block = job(StopServiceJob(this, gen, null)))
        }
    }

    /** Stops everything; with [error] the app is told the session ended in an error. */
    fun shutdown(error: Boolean) {
        // Set before stopSession so onDestroy knows whether to publish DISCONNECTED.
        endedWithError = error
        if (error) {
            // ERROR is published and the error notification shown before the stop changes state.
            publishState(ConnectionState.ERROR.name, "")
            showErrorNotification()
        }
        stopSession(error)
    }

    /** Ends the session after an error: holds the kill-switch block, or publishes ERROR and stops. */
    fun endWithError(killSwitch: Boolean, code: String) {
        val gen = generation
        // One end per session: a late error of the same session is dropped.
        synchronized(stateLock) {
            // A second error for generation 5 finds endedGeneration already 5 and returns.
            if (endedGeneration == gen) return
            endedGeneration = gen
        }
        connected = false
        RtLog.d(TAG, "Session ended with $code (killSwitch=$killSwitch)")
        // Both the caller and the session's kill-switch setting must ask for the block; otherwise
        // the session ends as an error.
        if (killSwitch && killSwitchEngaged) {
            // holdBlock resolves hosts and builds an interface, so it runs on IO.
            serviceScope.launch(Dispatchers.IO) { holdBlock(gen, code) }
        } else {
            shutdown(true)
        }
    }

    /**
     * Runs with the generation that ended; every step after the blocking work checks that it is
     * still current.
     */
    private fun holdBlock(gen: Int, code: String) {
        val cfg = config
        // Primary and fallback hosts are resolved to IPv4 within 2000 ms and kept in blockDetails,
        // which heldBlock also receives as a copy.
        blockDetails = HostResolver.resolveIpv4(listOf(cfg.primaryHost, cfg.fallbackHost), 2000L)
        val pfd = try {
            // No dhcp argument, so this builds the block interface at BLOCK_ADDRESS.
            establishVpnInterface(cfg, gen)
        } catch (e: Exception) {
            RtLog.e(TAG, "Kill switch: the block could not be established", e)
            null
        }
        // A stop or new CONNECT during the resolve or establish takes over, and this hold is
        // abandoned.
        if (generation != gen) return
        if (pfd == null) {
            // Without an interface no block can be held, so the kill switch is dropped and the
            // session ends as an error.
            killSwitchEngaged = false
            shutdown(true)
            return
        }
        // heldBlock takes the descriptor over, so neither the guard nor tun keeps it.
        establishGuard.disown(pfd)
        tun = null
        blockHeld = true
        heldBlock.hold(pfd, code, HashMap(blockDetails))
        // The failed session's late callbacks no longer count.
        synchronized(stateLock) { generation++ }
        establishGuard.revoke()
        val c = controller
        controller = null
        if (c != null) serviceScope.launch(Dispatchers.IO, block = job(DestroyControllerJob(c, null)))
        onBlockHeld(code)
    }

    /** The block is held: the app sees the error with the held code, the notification offers a way out. */
    fun onBlockHeld(label: String) {
        // killSwitchHeld and heldErrorCode are companion fields, readable while no service
        // instance exists.
        killSwitchHeld = true
        heldErrorCode = label
        // endedWithError keeps onDestroy from publishing DISCONNECTED over this ERROR.
        endedWithError = true
        RtLog.w(TAG, "Kill switch: traffic blocked ($label)")
        publishState(ConnectionState.ERROR.name, "")
        // startForeground puts the held notification in place of the status one; notifyStatus
        // stays silent while blockHeld, so it is not overwritten.
        startForeground(NOTIFICATION_ID, buildHeldNotification())
    }

    private fun liftHeld() {
        // Lifted when either flag says a block is held; the flags are then cleared in any case.
        if (blockHeld || heldBlock.isHeld) heldBlock.lift(true)
        blockHeld = false
        killSwitchHeld = false
        heldErrorCode = null
    }

    /** Builds the TUN interface for [generation]; without [dhcp] it is the kill-switch block. */
    @JvmOverloads
    fun establishVpnInterface(config: ConnectionConfig, generation: Int, dhcp: DhcpResult? = null): ParcelFileDescriptor? {
        val builder = Builder().setSession(getString(R.string.softether_vpn_service))
        val mtu = TunnelMtu.clamp(config.mtu)
        // applied is what applyToBuilder returns; it is stored as appliedMtu and decides the IPv6
        // route.
        val applied = TunnelMtu.applyToBuilder(mtu, { MtuRejectHandler(mtu).invoke(it) }) { builder.setMtu(it) }
        if (dhcp != null) {
            builder.addAddress(InetAddress.getByName(dhcp.assignedIp), dhcp.prefixLength)
            // The DNS override replaces the DHCP servers; empty entries are dropped and duplicates
            // collapse, so two equal servers are added once.
            val dns = if (config.useDnsOverride) listOf(config.dnsPrimary, config.dnsSecondary)
            else listOf(dhcp.dnsServer, dhcp.dnsServer2)
            dns.filter { it.isNotEmpty() }.distinct().forEach { builder.addDnsServer(InetAddress.getByName(it)) }
            for (app in config.excludedApps) {
                try {
                    builder.addDisallowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    RtLog.w(TAG, "Excluded app not installed: $app")
                }
            }
        } else {
            // The block gets one /32 address and the same default route as a session, so all IPv4
            // traffic goes to it.
            builder.addAddress(InetAddress.getByName(BLOCK_ADDRESS), 32)
        }
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // IPv6 goes into the tunnel too (and is refused there) when the MTU allows it.
        if (TunnelMtu.withIpv6(applied)) builder.addRoute(InetAddress.getByName("::"), 0)
        // The system's VPN settings entry opens the target activity.
        notificationTargetActivity?.let { builder.setConfigureIntent(contentIntent(it)) }
        @Suppress("UNCHECKED_CAST")
        val made = establishGuard.establish(generation, ResourceTask(0, builder)) as ParcelFileDescriptor?
        val kept = TunReplacement.replace(config.disconnectKillSwitch, tun, made) { closeTun(it) }
        // tun follows kept.current, which TunReplacement picks from the old tun and the new one.
        tun = kept.current
        // Only a real interface updates appliedMtu and, with DHCP, assignedIp; a null result
        // leaves the last values.
        if (made != null) {
            appliedMtu = applied
            dhcp?.let { assignedIp = it.assignedIp }
        }
        return made
    }

    /**
     * Blocks the calling thread until the prior controller's released job completes or timeoutMs
     * passes; true when released, and also when there is no prior.
     */
    fun awaitPriorReleased(prior: ConnectionController?, timeoutMs: Long): Boolean {
        if (prior == null) return true
        return runBlocking { withTimeoutOrNull(timeoutMs) { prior.released.join() } != null }
    }

    /**
     * The suspending form: it gives the thread up while waiting and ends with the caller's
     * cancellation.
     */
    suspend fun awaitPriorReleasedCancellable(prior: ConnectionController?, timeoutMs: Long): Boolean {
        if (prior == null) return true
        return withTimeoutOrNull(timeoutMs) { prior.released.join() } != null
    }

    /** A contract error code for an engine error. */
    fun contractCode(code: Int?, message: String?, useProxy: Boolean): String =
        planErrorCodeFn?.invoke(code, message, useProxy) ?: "internal"

    fun planProtection(killSwitch: Boolean): String = if (killSwitch) "killSwitch" else "none"

    /** Ends a plan walk: a connection records the effective settings, an end stops the session. */
    internal fun finishWalk(result: WalkResult, run: PlanRun, generation: Int, publishRecommend: Boolean) {
        // A walk of an older generation is ignored.
        if (generation != this.generation) return
        when (result) {
            is WalkResult.Connected -> {
                currentServerId = result.spec.attempt.serverId
                // An appliedMtu of 0 (never set) is passed as null.
                planResults = PlanEffective.of(result.spec.applied, result.spec.lane, result.native, appliedMtu.takeIf { it > 0 })
                lastPlanErrorCode = null
                connected = true
                if (publishRecommend) publishState(ConnectionState.CONNECTED.name, assignedIp)
            }
            is WalkResult.Ended -> {
                RtLog.d(TAG, "Plan ${run.plan.planId} ended: ${result.outcome} (${result.errorCode})")
                lastPlanErrorCode = result.errorCode
                // An earlier, more specific message is kept.
                if (lastErrorMessage == null) lastErrorMessage = "Plan ended: ${result.outcome}"
                PlanHost.finished(run.intent)
                // A missing error code ends as internal.
                endWithError(config.disconnectKillSwitch, result.errorCode ?: "internal")
            }
            WalkResult.Superseded -> RtLog.d(TAG, "Plan ${run.plan.planId}: superseded")
        }
    }

    fun handleConnectionState(state: ConnectionState, serverHost: String, excludedApps: List<String>) {
        if (state == ConnectionState.CONNECTED) {
            RtLog.d(TAG, "Connected to $serverHost (${excludedApps.size} apps outside the tunnel)")
            // The new session's interface replaced the held block.
            if (blockHeld) liftHeld()
        }
        synchronized(stateLock) {
            // A newer state cancels any delayed one, so an older state never lands after it.
            pendingStateTask?.let { mainHandler.removeCallbacks(it) }
            pendingStateTask = null
            // StateDelivery decides from the elapsed-realtime clock whether to show the state now
            // or queue it for delayMs.
            when (val decision = stateDelivery.decide(SystemClock.elapsedRealtime())) {
                is StateDelivery.Decision.Later -> {
                    val task = StateClaimTask(this, generation, stateDelivery, decision, state.name,
                        state == ConnectionState.CONNECTED, state.name)
                    pendingStateTask = task
                    mainHandler.postDelayed(task, decision.delayMs)
                }
                else -> {
                    applyState(state.name, state == ConnectionState.CONNECTED)
                    publishState(state.name, if (state == ConnectionState.CONNECTED) assignedIp else "")
                }
            }
        }
    }

    /** Shows [state] (a ConnectionState name) in the notification; [showBytes] adds the byte counts. */
    fun applyState(state: String, showBytes: Boolean) {
        stateText = getString(stateTextRes(state))
        showByteCount = showBytes
        notifyStatus()
    }

    /**
     * Shows and publishes a state without the byte line and without an IP.
     */
    fun setState(state: String) {
        applyState(state, false)
        publishState(state, "")
    }

    /** After a cancelled connect: nothing runs any more, so the service stops. */
    fun releaseResources() {
        establishGuard.revoke()
        serviceScope.launch(Dispatchers.IO, block = job(StopServiceJob(this, generation, null)))
    }

    fun handleTrafficUpdate(snapshot: SoftEtherTrafficSnapshot) {
        for (listener in trafficListeners) listener.onSoftEtherTrafficUpdated(snapshot)
        byteLine = getString(R.string.softether_statusline_bytecount,
            Formatter.formatShortFileSize(this, snapshot.outBytes),
            Formatter.formatShortFileSize(this, snapshot.inBytes))
        // The notification is redrawn only while the byte count shows; the line is kept for when
        // it does.
        if (showByteCount) notifyStatus()
    }

    // Networks.

    fun connectivityManager(): ConnectivityManager? = getSystemService(ConnectivityManager::class.java)

    fun onUnderlyingCandidate(network: Network, caps: NetworkCapabilities?) {
        // The network's hashCode serves as its id for UsableNetworkGate and NetworkChangePolicy.
        val id = network.hashCode().toLong()
        // Unknown capabilities count as not a VPN.
        val isVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        if (!isVpn) {
            underlyingNetwork = network
            // Null capabilities are taken as having internet.
            underlyingNetworks.onState(id, caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            // A usable network cuts a backoff wait short.
            if (underlyingNetworks.usable()) backoffWait.wake()
        }
        // VPN networks still reach the policy, flagged as VPN, so it decides on them too.
        applyNetworkStep(networkPolicy.onAvailable(id, isVpn))
    }

    fun applyNetworkStep(step: NetworkChangePolicy.Step) {
        when (step) {
            NetworkChangePolicy.Step.Debounce -> {
                // Removing and re-posting restarts the debounce: several changes within
                // DEBOUNCE_MS give one decision.
                networkHandler.removeCallbacks(debounceTask)
                networkHandler.postDelayed(debounceTask, NetworkChangePolicy.DEBOUNCE_MS)
            }
            is NetworkChangePolicy.Step.Ignore -> if (!step.routine) RtLog.d(TAG, "Network: ${step.reason}")
        }
    }

    private fun fireNetworkDecision() {
        // The gate: connected, stopping or cancelled by the user, and an attempt in progress (a
        // controller but not yet connected).
        val gate = NetworkChangePolicy.Gate(connected, cancelledByUser || stopping, !connected && controller != null)
        when (val decision = networkPolicy.fire(gate)) {
            is NetworkChangePolicy.Decision.Reconnect -> {
                RtLog.d(TAG, "Network: ${decision.reason}")
                RtLink.networkChanged()
                planRecovery?.networkChanged()
                backoffWait.wake()
                controller?.onNetworkChanged(true)
            }
            is NetworkChangePolicy.Decision.Ignore -> RtLog.d(TAG, "Network: ${decision.reason}")
        }
    }

    // Notifications.

    private fun notifyStatus() {
        // While a block is held the held notification stays; status updates do not replace it.
        if (blockHeld) return
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun notificationBuilder(channel: String, name: Int, description: Int?): Notification.Builder {
        // Before Android O there are no channels, so the builder takes none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            return Notification.Builder(this)
        }
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once; later calls reuse it.
        if (nm?.getNotificationChannel(channel) == null) {
            val ch = NotificationChannel(channel, getString(name), NotificationManager.IMPORTANCE_LOW)
            description?.let { ch.description = getString(it) }
            nm?.createNotificationChannel(ch)
        }
        return Notification.Builder(this, channel)
    }

    /**
     * UPDATE_CURRENT refreshes an existing PendingIntent for the activity; newer Android requires
     * the mutability flag.
     */
    private fun contentIntent(activity: Class<*>): PendingIntent =
        PendingIntent.getActivity(this, 0, Intent(this, activity),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * code keeps the PendingIntents of the different actions apart.
     */
    private fun action(title: Int, action: String, code: Int): Notification.Action {
        val intent = PendingIntent.getService(this, code,
            Intent(this, SoftEtherVpnService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(null, getString(title), intent).build()
    }

    /**
     * The title reads as connected when connected or while the byte count shows.
     */
    private fun buildNotification(): Notification {
        val builder = notificationBuilder(CHANNEL_STATUS, R.string.softether_vpn_connection_status, null)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(
                if (connected || showByteCount) R.string.softether_notification_title else R.string.softether_notification_title_notconnect))
            .setContentText(stateText.ifEmpty { getString(R.string.softether_connecting) })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(action(R.string.softether_disconnect, ACTION_NOTIFICATION_STOP, 1))
        if (showByteCount) byteLine?.let { builder.setSubText(it) }
        notificationTargetActivity?.let { builder.setContentIntent(contentIntent(it)) }
        return builder.build()
    }

    private fun buildHeldNotification(): Notification {
        val builder = notificationBuilder(CHANNEL_ERROR, R.string.softether_channel_name_error, R.string.softether_channel_description_error)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.softether_held_title))
            .setContentText(getString(R.string.softether_held_text))
            .setOngoing(true)
            .addAction(action(R.string.softether_held_reconnect, ACTION_HELD_RECONNECT, 2))
            .addAction(action(R.string.softether_held_turn_off, ACTION_HELD_OFF, 3))
        notificationTargetActivity?.let { builder.setContentIntent(contentIntent(it)) }
        return builder.build()
    }

    /**
     * Posted under its own id, so it stays after the foreground notification goes; a tap dismisses
     * it.
     */
    private fun showErrorNotification() {
        val builder = notificationBuilder(CHANNEL_ERROR, R.string.softether_channel_name_error, R.string.softether_channel_description_error)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.softether_notification_disconnected_error))
            .setContentText(lastErrorMessage ?: getString(R.string.softether_disconnected_by_error))
            .setAutoCancel(true)
        notificationTargetActivity?.let { builder.setContentIntent(contentIntent(it)) }
        getSystemService(NotificationManager::class.java)?.notify(ERROR_NOTIFICATION_ID, builder.build())
    }

    /**
     * Unknown state names, DISCONNECTED included, fall back to the disconnected text.
     */
    private fun stateTextRes(state: String): Int = when (state) {
        ConnectionState.CONNECTING.name -> R.string.softether_connecting
        ConnectionState.TLS_HANDSHAKE.name -> R.string.softether_tls_handshake
        ConnectionState.PROTOCOL_HANDSHAKE.name -> R.string.softether_protocol_handshake
        ConnectionState.AUTHENTICATING.name -> R.string.softether_authenticating
        ConnectionState.SESSION_SETUP.name -> R.string.softether_session_setup
        ConnectionState.CONNECTED.name -> R.string.softether_connected
        ConnectionState.DISCONNECTING.name -> R.string.softether_disconnecting
        ConnectionState.ERROR.name -> R.string.softether_disconnected_by_error
        else -> R.string.softether_disconnected
    }

    /** The effective settings the live session reports (NativeCallFunction kind 4). */
    private fun currentEffective(): NativeEffective? = nativeCall(4) as NativeEffective?

    private fun nativeCall(kind: Int): Any? {
        // No controller gives null, and so does any failure in the call; callers treat null as no
        // answer.
        val c = controller ?: return null
        return try {
            c.attemptGuard.withHandle<Any?>(null) { NativeCallFunction(c, kind).invoke(it) }
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        private const val TAG = "SoftEtherVpnService"
        const val ACTION_CONNECT = "vn.lanriza.softether.CONNECT"
        const val ACTION_DISCONNECT = "vn.lanriza.softether.DISCONNECT"
        const val ACTION_NOTIFICATION_STOP = "vn.lanriza.softether.NOTIFICATION_STOP"
        const val ACTION_HELD_RECONNECT = "vn.lanriza.softether.HELD_RECONNECT"
        const val ACTION_HELD_OFF = "vn.lanriza.softether.HELD_OFF"
        private const val CHANNEL_STATUS = "softether_status"
        private const val CHANNEL_ERROR = "softether_error"
        private const val NOTIFICATION_ID = 1
        private const val ERROR_NOTIFICATION_ID = 2
        /** The address of the kill-switch block interface, which carries no traffic. */
        private const val BLOCK_ADDRESS = "10.255.255.254"

        /** Closes a TUN descriptor, ignoring a failure. */
        @JvmField val closeTun: (ParcelFileDescriptor) -> Unit = {
            try {
                it.close()
            } catch (e: Exception) {
                RtLog.w(TAG, "Closing the TUN failed", e)
            }
        }

        /**
         * Copy-on-write lists let publishState iterate while listeners are added from other
         * threads; addIfAbsent keeps each listener once.
         */
        private val stateListeners = CopyOnWriteArrayList<StateListener>()
        private val trafficListeners = CopyOnWriteArrayList<TrafficListener>()

        @Volatile var instance: SoftEtherVpnService? = null
        /**
         * lastErrorMessage, lastErrorCode and lastPlanErrorCode are cleared on each CONNECT;
         * killSwitchHeld and heldErrorCode only by liftHeld.
         */
        @Volatile var lastErrorMessage: String? = null
        @Volatile var lastErrorCode: Int? = null
        @Volatile var lastPlanErrorCode: String? = null
        @Volatile var killSwitchHeld = false
        @Volatile var heldErrorCode: String? = null
        @Volatile var currentServerId: String? = null
        @Volatile var appliedMtu = 0
        /**
         * Hooks the app installs; each gets the application context and returns whether it did
         * something.
         */
        @Volatile var alwaysOnStarter: ((Context) -> Boolean)? = null
        @Volatile var heldReconnectStarter: ((Context) -> Boolean)? = null
        @Volatile var onNotificationStop: ((Context) -> Boolean)? = null
        @Volatile var notificationTargetActivity: Class<*>? = null
        @Volatile private var planErrorCodeFn: ((Int?, String?, Boolean) -> String?)? = null
        @Volatile private var planCpuSupplier: (() -> Any?)? = null

        fun addStateListener(listener: StateListener) {
            stateListeners.addIfAbsent(listener)
        }

        fun addTrafficListener(listener: TrafficListener) {
            trafficListeners.addIfAbsent(listener)
        }

        @JvmStatic
        fun publishState(state: String, assignedIp: String) {
            // Listeners run synchronously on the caller's thread, which differs by path: main for
            // start commands, IO for holdBlock.
            for (listener in stateListeners) listener.onSoftEtherStateChanged(state, assignedIp)
        }

        fun setPlanErrorCode(f: ((Int?, String?, Boolean) -> String?)?) {
            planErrorCodeFn = f
        }

        fun getPlanErrorCode(): ((Int?, String?, Boolean) -> String?)? = planErrorCodeFn

        fun setPlanCpu(f: () -> Any?) {
            planCpuSupplier = f
        }

        val planCpu: (() -> Any?)? get() = planCpuSupplier

        fun heldMarker(context: Context): KillSwitchHeldMarker =
            KillSwitchHeldMarker(PreferencesHeldStore(context.getSharedPreferences("rt_kill_switch", Context.MODE_PRIVATE)))

        fun sizeRenegotiate(): Map<String, Any?> {
            // No service, or no answer from the session, gives the phase-1 answer.
            val service = instance ?: return SizeNegotiation.renegotiateAnswer(1)
            val phase = service.nativeCall(9) as Int? ?: return SizeNegotiation.renegotiateAnswer(1)
            return SizeNegotiation.renegotiateAnswer(phase)
        }

        fun currentNativeStats(): NativeStats? = instance?.controller?.nativeStats

        /**
         * 0 when there is no service, no controller or no effective settings.
         */
        fun currentConnections(): Int = instance?.currentEffective()?.live ?: 0

        fun currentMaxConnections(): Int = instance?.currentEffective()?.granted ?: 0

        fun currentRudpPort(): Int? = instance?.controller?.rudpPort

        fun currentRudpBulk(): String? = instance?.controller?.rudpBulk?.statusKey()

        fun currentRudpSockBufs(): Map<String, Long> = instance?.controller?.rudpBulk?.sockBufStatus() ?: emptyMap()

        /**
         * -1 when there is no live controller.
         */
        fun currentTransportMode(): Int = instance?.controller?.transportMode ?: -1

        fun currentCdnRoute(): CdnLaneStatus? = instance?.nativeCall(5) as CdnLaneStatus?

        @Suppress("UNCHECKED_CAST")
        fun currentSizes(): Map<String, Any?>? = instance?.nativeCall(20) as Map<String, Any?>?

        fun currentTlsSni(): String? = instance?.nativeCall(21) as String?

        fun currentPlanMtu(): Int? = instance?.planExecutor?.connected?.applied?.mtu

        /**
         * Returned only while connected, so an ended plan's result is not reported.
         */
        fun currentPlanEffective(): Map<String, Any?>? = instance?.takeIf { it.connected }?.planResults

        fun currentPlanLane(): AutoLane? = instance?.planExecutor?.connected?.lane

        /** Half-connection status of the live session; a flat lane carries no half. */
        fun currentHalfStatus(flatLane: Boolean): Map<String, Any?> {
            // No login half gives an empty map; a flat lane gives halfIgnored; a granted half
            // whose receive child is not false is active; otherwise inactive, serverRefused when
            // halfGranted is false and pathDown else, so halfGranted null gives pathDown.
            val effective = instance?.currentEffective() ?: return emptyMap()
            if (effective.loginHalf != true) return emptyMap()
            if (flatLane) return mapOf("halfIgnored" to true)
            if (effective.halfGranted == true && effective.receiveChild != false) return mapOf("halfActive" to true)
            return mapOf(
                "halfActive" to false,
                "halfDeviation" to if (effective.halfGranted == false) "serverRefused" else "pathDown",
            )
        }

        /**
         * Unchecked casts of the walk and factory objects to the function types launch and lazy
         * need; each object passed must implement that type.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T> job(block: Any): suspend CoroutineScope.() -> T = block as suspend CoroutineScope.() -> T

        @Suppress("UNCHECKED_CAST")
        private fun handlerFactory(f: Any): () -> Handler = f as () -> Handler

        @Suppress("UNCHECKED_CAST")
        private fun heldBlockFactory(f: Any): () -> HeldBlock<ParcelFileDescriptor> = f as () -> HeldBlock<ParcelFileDescriptor>
    }
}
