/*
 * Stand-in for the native engine binding (the JNI library behind SoftEtherClient is not in this
 * build). Same members as the binding the controller pieces call; underneath, one plain TCP
 * connection per session speaking EngineWire's framed protocol to the vpnserver stand-in: login
 * with hub/user/password, an address lease, IPv4 packets both ways, keep-alives, lease renewal
 * and counters. No TLS: the SNI/verify name and CA PEM are sent/kept but nothing is verified.
 */
package vn.lanriza.softether.client

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SoftEtherClient {

    private class Session(val handle: Long) {
        @Volatile var state = STATE_IDLE
        @Volatile var socket: Socket? = null
        var out: DataOutputStream? = null
        val writeLock = Any()
        @Volatile var errorCode = 0
        @Volatile var serverError = 0
        @Volatile var terminalReason = TERM_NONE
        @Volatile var cancelled = false
        @Volatile var dead = false
        @Volatile var noLease = false
        @Volatile var lastActivity = 0L
        @Volatile var lease: DhcpResult? = null
        @Volatile var sniOmitted = false
        @Volatile var loginHalf = false
        @Volatile var halfGranted = false
        @Volatile var serverMax = 0
        @Volatile var serverMtu = 0
        @Volatile var provedSize = 0
        val sendCount = AtomicInteger()
        val frames = LinkedBlockingQueue<ByteArray>()
        val replies = LinkedBlockingQueue<EngineWire.Frame>()
        val probeReplies = LinkedBlockingQueue<Int>()
        val probeId = (handle.toInt() * 7919 + 0x5e00) and 0xffff
        val probeSeq = AtomicInteger()
        val txPackets = AtomicLong(); val txBytes = AtomicLong()
        val rxPackets = AtomicLong(); val rxBytes = AtomicLong()
        val rxSkipped = AtomicLong()
    }

    private val sessions = ConcurrentHashMap<Long, Session>()

    /** The session send() writes to: the last one that connected on this client. */
    @Volatile private var current: Session? = null

    /** Address of the last lease, asked for again on the next connect unless a forced reconnect dropped it. */
    @Volatile private var lastAddress: String? = null

    /** A new session handle (never 0). */
    fun nativeCreate(): Long {
        val handle = nextHandle.incrementAndGet()
        sessions[handle] = Session(handle)
        return handle
    }

    /**
     * Dials host:port, logs in to [hub] as [username] and takes an address lease; blocks until
     * connected or failed. Returns 0 when connected, else the error code (also in
     * nativeGetErrorCode; a server rejection's own code is in nativeGetServerError). [sniMode] is
     * TlsNames.sniMode (non-zero: send [verifyName] as SNI for an IP host), [caPem] CaBundle.pem,
     * [uniqueId] InstallIdentity.uniqueId, [mac] VirtualMacPolicy.mac (6 bytes), the three client
     * fields from ClientNodeInfo, [fullDuplex] DuplexModeSelector. [protect] gets the TCP socket
     * before it connects (pass VpnService::protect).
     */
    fun nativeConnect(
        handle: Long,
        host: String,
        port: Int,
        hub: String,
        username: String,
        password: String,
        sniMode: Int,
        verifyName: String,
        caPem: ByteArray?,
        uniqueId: ByteArray?,
        mac: ByteArray?,
        deviceFamily: String,
        osProductId: String,
        productVersion: Int,
        fullDuplex: Boolean,
        protect: ((Socket) -> Boolean)?
    ): Int {
        val s = sessions[handle] ?: return ERR_INTERNAL
        val code = try {
            login(s, host, port, hub, username, password, sniMode, verifyName, caPem, uniqueId, mac,
                deviceFamily, osProductId, productVersion, fullDuplex, protect)
        } catch (e: SocketTimeoutException) {
            if (s.cancelled) ERR_USER_CANCEL else ERR_TIMEOUT
        } catch (e: IOException) {
            when {
                s.cancelled -> ERR_USER_CANCEL
                s.state == STATE_CONNECTING -> ERR_CONNECT_FAILED
                else -> ERR_DISCONNECTED
            }
        }
        if (code != 0) {
            s.errorCode = code
            s.state = STATE_ERROR
            closeSocket(s, TERM_LOCAL_CLOSE)
            return code
        }
        s.state = STATE_CONNECTED
        s.lastActivity = System.currentTimeMillis()
        current = s
        Thread({ readLoop(s) }, "engine-rx-$handle").apply { isDaemon = true }.start()
        return 0
    }

    private fun login(
        s: Session, host: String, port: Int, hub: String, username: String, password: String,
        sniMode: Int, verifyName: String, caPem: ByteArray?, uniqueId: ByteArray?, mac: ByteArray?,
        deviceFamily: String, osProductId: String, productVersion: Int, fullDuplex: Boolean,
        protect: ((Socket) -> Boolean)?
    ): Int {
        s.state = STATE_CONNECTING
        val socket = Socket()
        s.socket = socket
        if (s.cancelled) return ERR_USER_CANCEL
        protect?.invoke(socket)
        val address = InetSocketAddress(host, port)
        if (address.isUnresolved) return ERR_CONNECT_FAILED
        socket.connect(address, CONNECT_TIMEOUT_MS)
        socket.tcpNoDelay = true
        socket.soTimeout = HANDSHAKE_TIMEOUT_MS
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = DataOutputStream(socket.getOutputStream().buffered())
        s.out = out

        s.state = STATE_NEGOTIATING
        val isIp = EngineWire.ipv4(host) != null
        val sni = if (!isIp) host else if (sniMode != 0) verifyName else ""
        s.sniOmitted = sni.isEmpty()
        sendControl(s, EngineWire.HELLO, mapOf("version" to 1, "sni" to sni, "verify" to verifyName,
            "ca" to (caPem?.size ?: 0), "family" to deviceFamily, "os" to osProductId, "build" to productVersion))
        val welcome = expect(input, EngineWire.WELCOME) ?: return ERR_PROTOCOL
        s.serverMtu = welcome["mtu"]?.toIntOrNull() ?: 0

        s.state = STATE_AUTHENTICATING
        s.loginHalf = !fullDuplex
        sendControl(s, EngineWire.AUTH, mapOf("hub" to hub, "user" to username, "password" to password,
            "uid" to EngineWire.hex(uniqueId), "mac" to EngineWire.hex(mac), "duplex" to if (fullDuplex) "full" else "half"))
        val auth = EngineWire.read(input)
        if (auth.type == EngineWire.REJECT) {
            val code = EngineWire.decode(auth.payload)["code"]?.toIntOrNull() ?: ERR_PROTOCOL
            s.serverError = code
            return code
        }
        if (auth.type != EngineWire.AUTH_OK) return ERR_PROTOCOL
        val granted = EngineWire.decode(auth.payload)
        s.serverMax = granted["max"]?.toIntOrNull() ?: 1
        s.halfGranted = granted["half"] == "1"

        s.state = STATE_DHCP
        socket.soTimeout = DHCP_TIMEOUT_MS
        sendControl(s, EngineWire.DHCP_DISCOVER, mapOf("mac" to EngineWire.hex(mac), "want" to lastAddress))
        val offer = try {
            expect(input, EngineWire.DHCP_OFFER) ?: return ERR_PROTOCOL
        } catch (e: SocketTimeoutException) {
            if (s.cancelled) return ERR_USER_CANCEL
            s.noLease = true
            return ERR_TIMEOUT
        }
        sendControl(s, EngineWire.DHCP_REQUEST, mapOf("mac" to EngineWire.hex(mac), "ip" to offer["ip"]))
        val ack = EngineWire.read(input)
        if (ack.type != EngineWire.DHCP_ACK) return ERR_PROTOCOL
        s.lease = leaseOf(EngineWire.decode(ack.payload))
        lastAddress = s.lease?.assignedIp
        socket.soTimeout = 0
        readers[s.handle] = input
        return 0
    }

    private val readers = ConcurrentHashMap<Long, DataInputStream>()

    private fun expect(input: DataInputStream, type: Int): Map<String, String>? {
        val frame = EngineWire.read(input)
        return if (frame.type == type) EngineWire.decode(frame.payload) else null
    }

    private fun leaseOf(f: Map<String, String>): DhcpResult {
        val mask = f["mask"] ?: "255.255.255.0"
        return DhcpResult(f["ip"] ?: "", mask, f["gw"] ?: "", f["dns1"] ?: "", f["dns2"] ?: "",
            f["lease"]?.toIntOrNull() ?: 0, EngineWire.prefixLength(mask))
    }

    private fun sendControl(s: Session, type: Int, fields: Map<String, Any?>) {
        val out = s.out ?: throw IOException("not connected")
        synchronized(s.writeLock) { EngineWire.write(out, type, fields) }
        s.sendCount.incrementAndGet()
    }

    private fun readLoop(s: Session) {
        val input = readers.remove(s.handle) ?: return
        try {
            while (true) {
                val frame = EngineWire.read(input)
                s.lastActivity = System.currentTimeMillis()
                when (frame.type) {
                    EngineWire.DATA -> {
                        val p = frame.payload
                        if (isProbeReply(s, p)) {
                            s.probeReplies.offer(EngineWire.get16(p, 26))
                        } else {
                            s.rxPackets.incrementAndGet()
                            s.rxBytes.addAndGet(p.size.toLong())
                            s.frames.offer(p)
                        }
                    }
                    EngineWire.DHCP_ACK, EngineWire.DHCP_NAK, EngineWire.SIZES -> s.replies.offer(frame)
                    EngineWire.BYE -> {
                        s.terminalReason = TERM_REMOTE_DISCONNECT
                        break
                    }
                }
            }
        } catch (e: IOException) {
            if (s.terminalReason == TERM_NONE) {
                s.terminalReason = if (e is java.io.EOFException) TERM_PEER_CLOSED else TERM_SOCKET_ERROR
            }
        }
        s.dead = true
        if (s.state == STATE_CONNECTED) s.state = STATE_DISCONNECTED
        closeSocket(s, s.terminalReason)
    }

    private fun isProbeReply(s: Session, p: ByteArray): Boolean {
        if (p.size < 28 || (p[0].toInt() shr 4) != 4 || p[9].toInt() != 1) return false
        val ihl = (p[0].toInt() and 0x0f) * 4
        return p.size >= ihl + 8 && p[ihl].toInt() == 0 && EngineWire.get16(p, ihl + 4) == s.probeId
    }

    private fun closeSocket(s: Session, reason: Int) {
        if (s.terminalReason == TERM_NONE) s.terminalReason = reason
        try { s.socket?.close() } catch (_: IOException) {}
    }

    /**
     * Up to [maxPkts] received IPv4 packets, back to back in [buf] (at most [bufLen] bytes), their
     * sizes in [lengths] (a 0 after the last when room is left), activity[0] = wall-clock ms of
     * the last frame from the server. Returns the packet count, 0 when none came within 200 ms,
     * or -1 once the session is gone.
     */
    fun nativeReceiveBatch(handle: Long, buf: ByteArray, bufLen: Int, lengths: IntArray, maxPkts: Int, activity: LongArray): Int {
        val s = sessions[handle] ?: return -1
        val limit = minOf(maxPkts, lengths.size)
        var packet = s.frames.poll(RECEIVE_WAIT_MS, TimeUnit.MILLISECONDS)
        if (activity.isNotEmpty()) activity[0] = s.lastActivity
        if (packet == null) return if (s.dead) -1 else 0
        var n = 0
        var off = 0
        while (true) {
            if (packet!!.size <= bufLen - off) {
                System.arraycopy(packet, 0, buf, off, packet.size)
                lengths[n++] = packet.size
                off += packet.size
            } else if (off == 0) {
                s.rxSkipped.incrementAndGet()
            }
            if (n >= limit) break
            val next = s.frames.peek() ?: break
            if (next.size > bufLen - off) break
            packet = s.frames.poll()
        }
        if (n < lengths.size) lengths[n] = 0
        return n
    }

    /** Sends one IPv4 packet on the current session: len when sent, 0 when empty, -1 without a live session. */
    fun send(buf: ByteArray, off: Int, len: Int): Int {
        val s = current ?: return -1
        val out = s.out
        if (s.dead || out == null) return -1
        if (len <= 0) return 0
        return try {
            synchronized(s.writeLock) { EngineWire.write(out, EngineWire.DATA, buf, off, len) }
            s.txPackets.incrementAndGet()
            s.txBytes.addAndGet(len.toLong())
            len
        } catch (e: IOException) {
            s.dead = true
            closeSocket(s, TERM_SOCKET_ERROR)
            -1
        }
    }

    /** One keep-alive on the session's connection: 1 sent, 0 not connected, -1 failed. */
    fun nativeSendKeepaliveAll(handle: Long): Int {
        val s = sessions[handle] ?: return 0
        if (s.state != STATE_CONNECTED || s.dead) return 0
        return try {
            synchronized(s.writeLock) { EngineWire.write(s.out!!, EngineWire.KEEPALIVE, ByteArray(0)) }
            1
        } catch (e: IOException) {
            -1
        }
    }

    /** One of the STATE_* codes. */
    fun nativeGetState(handle: Long): Int = sessions[handle]?.state ?: STATE_DISCONNECTED

    /** One of the TERM_* codes: why the session's connection ended. */
    fun nativeGetTerminalReason(handle: Long): Int = sessions[handle]?.terminalReason ?: TERM_NONE

    /**
     * After a receive failure: -1 while the connection is still up (keep reading), else 0 (the
     * caller reconnects). [force] drops the remembered address, so the next lease may differ.
     */
    fun nativePrepareReconnect(handle: Long, force: Boolean): Int {
        val s = sessions[handle] ?: return 0
        if (!s.dead && s.state == STATE_CONNECTED) return -1
        if (force) lastAddress = null
        return 0
    }

    /** Closes the session and forgets the handle. */
    fun nativeDestroy(handle: Long) {
        val s = sessions.remove(handle) ?: return
        s.dead = true
        if (s.state != STATE_ERROR) s.state = STATE_DISCONNECTED
        closeSocket(s, TERM_LOCAL_CLOSE)
        readers.remove(handle)
        if (current === s) current = null
    }

    /** Closes the connection's socket (a blocked connect or receive returns); the handle stays. */
    fun nativeForceCloseSocket(handle: Long) {
        val s = sessions[handle] ?: return
        s.dead = true
        closeSocket(s, TERM_LOCAL_CLOSE)
    }

    /** Aborts a connect in progress: it returns ERR_USER_CANCEL. */
    fun nativeCancel(handle: Long) {
        val s = sessions[handle] ?: return
        s.cancelled = true
        if (s.state != STATE_CONNECTED) closeSocket(s, TERM_LOCAL_CLOSE)
    }

    /** Control messages this session has sent; the 4th is sent only after the server answered. */
    fun nativeGetClientSendCount(handle: Long): Int = sessions[handle]?.sendCount?.get() ?: 0

    /**
     * [valid(1), loginCount, loginHalf, loginQos, loginUdpAccel, granted, serverMax, halfGranted,
     * receiveChild, live, 0]; [0] is 0 until logged in.
     */
    fun nativeGetEffective(handle: Long): LongArray? {
        val s = sessions[handle] ?: return null
        val out = LongArray(11)
        if (s.serverMax == 0) return out
        out[0] = 1
        out[1] = 1
        out[2] = if (s.loginHalf) 1 else 0
        out[5] = 1
        out[6] = s.serverMax.toLong()
        out[7] = if (s.halfGranted) 1 else 0
        out[9] = if (s.dead) 0 else 1
        return out
    }

    /** The session goes straight to the server: no CDN lane. */
    fun nativeGetCdnHost(handle: Long): String = ""

    fun nativeGetCdnEdge(handle: Long): String = ""

    fun nativeGetCdnPort(handle: Long): Int = 0

    /**
     * Asks the server for its packet size again: 0 answered, 1 not connected, 2 not negotiated
     * at login, 3 no answer (SizeNegotiation.renegotiateAnswer).
     */
    fun nativeSizeRenegotiate(handle: Long): Int {
        val s = sessions[handle] ?: return 1
        if (s.state != STATE_CONNECTED || s.dead) return 1
        if (s.serverMtu == 0) return 2
        return try {
            sendControl(s, EngineWire.SIZES, mapOf("ask" to 1))
            val reply = s.replies.poll(SIZES_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: return 3
            EngineWire.decode(reply.payload)["mtu"]?.toIntOrNull()?.let { s.serverMtu = it }
            0
        } catch (e: IOException) {
            3
        }
    }

    /** [negotiated, serverMtu, welcome, untrusted, trusted, carrier] (SizeNegotiation.FragState.of). */
    fun nativeGetSizeState(handle: Long): IntArray? {
        val s = sessions[handle] ?: return null
        return intArrayOf(if (s.serverMtu > 0) 1 else 0, s.serverMtu, s.serverMtu, 0, s.provedSize, 0)
    }

    /** The negotiated sizes as JSON (SizeNegotiation.statusMap), null before login. */
    fun nativeGetSizes(handle: Long): String? {
        val s = sessions[handle] ?: return null
        if (s.serverMtu == 0) return null
        return "{\"serverMtu\":${s.serverMtu},\"provedSize\":${s.provedSize},\"carrier\":\"tcp\"}"
    }

    /** True when the login went out without an SNI name. */
    fun nativeSniOmitted(handle: Long): Boolean = sessions[handle]?.sniOmitted ?: false

    /** The stand-in carries everything over its TCP connection: no NAT-T UDP socket (-1). */
    fun nativeGetNatTUdpSocketFd(handle: Long): Int = -1

    /**
     * Renews the lease: RENEW_ACK (same address, lease refreshed), RENEW_NAK, RENEW_OTHER_ADDRESS
     * (the server offers another address), RENEW_NO_ANSWER within [timeoutMs], RENEW_NOT_CONNECTED.
     */
    fun nativeDhcpRenew(handle: Long, timeoutMs: Int): Int {
        val s = sessions[handle] ?: return RENEW_NOT_CONNECTED
        val lease = s.lease
        if (s.state != STATE_CONNECTED || s.dead || lease == null) return RENEW_NOT_CONNECTED
        return try {
            s.replies.clear()
            sendControl(s, EngineWire.DHCP_REQUEST, mapOf("ip" to lease.assignedIp, "renew" to 1))
            val reply = s.replies.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return RENEW_NO_ANSWER
            if (reply.type == EngineWire.DHCP_NAK) return RENEW_NAK
            if (reply.type != EngineWire.DHCP_ACK) return RENEW_NO_ANSWER
            val renewed = leaseOf(EngineWire.decode(reply.payload))
            if (renewed.assignedIp != lease.assignedIp) return RENEW_OTHER_ADDRESS
            s.lease = renewed
            RENEW_ACK
        } catch (e: IOException) {
            RENEW_NOT_CONNECTED
        }
    }

    /** The current lease, null before one was taken. */
    fun nativeGetDhcpResult(handle: Long): DhcpResult? = sessions[handle]?.lease

    /** The failed connect's error code (ERR_*), 0 when none. */
    fun nativeGetErrorCode(handle: Long): Int = sessions[handle]?.errorCode ?: 0

    /** The code the server rejected the login with, 0 when it did not. */
    fun nativeGetServerError(handle: Long): Int = sessions[handle]?.serverError ?: 0

    /**
     * [connected, errorCode, serverError, state, clientSendCount, 0, 0, noLease]: index 7 is 1
     * when the login passed but no address was leased (VirtualMacPolicy.isNoLease).
     */
    fun nativeGetConnectStatus(handle: Long): IntArray? {
        val s = sessions[handle] ?: return null
        return intArrayOf(if (s.state == STATE_CONNECTED) 1 else 0, s.errorCode, s.serverError, s.state,
            s.sendCount.get(), 0, 0, if (s.noLease) 1 else 0)
    }

    /**
     * Counters in NativeStats order: txPackets, txBytes, rxPackets, rxBytes, rxSkippedBlocks,
     * rudpOverflowCount, rudpRxPackets, rudpTickGaps, rudpDataSuspended, rudpEnabled, rudpActive,
     * accelRxBuf, accelTxBuf (booleans as 0/1; no R-UDP here).
     */
    fun nativeGetStats(handle: Long): LongArray? {
        val s = sessions[handle] ?: return null
        return longArrayOf(s.txPackets.get(), s.txBytes.get(), s.rxPackets.get(), s.rxBytes.get(),
            s.rxSkipped.get(), 0, 0, 0, 0, 0, 0, 0, 0)
    }

    /** The R-UDP bulk snapshot for RudpBulk.Info.fromNative: off, on the UDP lane's ceiling. */
    fun nativeGetRudpBulk(handle: Long): LongArray? {
        if (sessions[handle] == null) return null
        return longArrayOf(0, 0, 0, 0, 1383, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }

    /**
     * Sends an ICMP echo of [size] bytes (DF) through the tunnel to [target] ("gateway" or an
     * IPv4 address) and waits [timeoutMs] for the answer. Returns "outcome\tcarrier\touterDf\treason"
     * (MtuProbeAnswer.parseNative), null when the tunnel is not up.
     */
    fun nativeMtuProbe(handle: Long, size: Int, target: String, carrier: String, timeoutMs: Int): String? {
        val s = sessions[handle] ?: return null
        val lease = s.lease
        if (s.state != STATE_CONNECTED || s.dead || lease == null) return null
        if (carrier != "auto" && carrier != "tcp") return "unsupported\t\t0\tno $carrier carrier"
        if (size < 28) return "unsupported\ttcp\t0\tsize below 28"
        if (size > EngineWire.MAX_PAYLOAD) return "too_big_local\ttcp\t0\tabove the ${EngineWire.MAX_PAYLOAD}-byte frame"
        val dst = EngineWire.ipv4(if (target == "gateway") lease.gateway else target)
            ?: return "unsupported\ttcp\t0\tunknown target $target"
        val src = EngineWire.ipv4(lease.assignedIp) ?: return null
        val seq = s.probeSeq.incrementAndGet() and 0xffff
        val probe = EngineWire.icmpEcho(src, dst, 8, s.probeId, seq, size)
        s.probeReplies.clear()
        return try {
            synchronized(s.writeLock) { EngineWire.write(s.out!!, EngineWire.DATA, probe) }
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val left = deadline - System.currentTimeMillis()
                val got = (if (left > 0) s.probeReplies.poll(left, TimeUnit.MILLISECONDS) else null)
                    ?: return "too_big_path\ttcp\t0\tno answer within $timeoutMs ms"
                if (got == seq) break
            }
            if (size > s.provedSize) s.provedSize = size
            "ok\ttcp\t0\t"
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        private val nextHandle = AtomicLong()

        // nativeGetState codes.
        const val STATE_IDLE = 0
        const val STATE_CONNECTING = 1
        const val STATE_NEGOTIATING = 2
        const val STATE_AUTHENTICATING = 3
        const val STATE_DHCP = 4
        const val STATE_CONNECTED = 5
        const val STATE_DISCONNECTED = 6
        const val STATE_ERROR = 7

        // nativeGetTerminalReason codes.
        const val TERM_NONE = 0
        const val TERM_PEER_CLOSED = 1
        const val TERM_SOCKET_ERROR = 2
        const val TERM_LOCAL_CLOSE = 3
        const val TERM_REMOTE_DISCONNECT = 4

        // nativeConnect / nativeGetErrorCode codes (EngineHelpers.errorReason reads them).
        const val ERR_CONNECT_FAILED = 1
        const val ERR_DISCONNECTED = 3
        const val ERR_PROTOCOL = 4
        const val ERR_USER_CANCEL = 6
        const val ERR_TIMEOUT = 7
        const val ERR_HUB_NOT_FOUND = 8
        const val ERR_AUTH_FAILED = 9
        const val ERR_ACCESS_DENIED = 12
        const val ERR_SESSIONS_LIMIT = 20
        const val ERR_INTERNAL = 99

        // nativeDhcpRenew results.
        const val RENEW_NOT_CONNECTED = -1
        const val RENEW_ACK = 0
        const val RENEW_NAK = 1
        const val RENEW_OTHER_ADDRESS = 2
        const val RENEW_NO_ANSWER = 3

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val HANDSHAKE_TIMEOUT_MS = 10_000
        private const val DHCP_TIMEOUT_MS = 5_000
        private const val RECEIVE_WAIT_MS = 200L
        private const val SIZES_TIMEOUT_MS = 2_000L
    }
}
