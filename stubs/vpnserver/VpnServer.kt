/*
 * Stand-in for the VPN server the app dials (none is reachable here): a small server speaking the
 * SoftEtherClient stand-in's framed protocol (EngineWire) on 127.0.0.1. It checks hub, user and
 * password, leases addresses from a pool, renews leases, answers ICMP echo requests sent to its
 * gateway address and forwards packets between its clients. Settings come from a properties file
 * (server.properties next to this file). Run: main(path) or, in-process, VpnServer.start(settings)
 * and stop().
 */
package vpnserver

import vn.lanriza.softether.client.EngineWire
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** What the server listens on and hands out. Port 0 picks a free port (see VpnServer.port). */
data class ServerSettings(
    val port: Int,
    val hub: String,
    val users: Map<String, String>,
    val poolStart: String,
    val poolEnd: String,
    val gateway: String,
    val mask: String,
    val dns1: String,
    val dns2: String,
    val leaseSeconds: Int,
    val mtu: Int,
    val maxSessionsPerUser: Int
) {
    companion object {
        /** Keys: port, hub, users (user:password,...), pool.start, pool.end, gateway, mask, dns1, dns2, lease.seconds, mtu, max.sessions.per.user. */
        fun from(p: Properties) = ServerSettings(
            port = p.getProperty("port", "0").trim().toInt(),
            hub = p.getProperty("hub", "VPN").trim(),
            users = p.getProperty("users", "").split(',').map { it.trim() }.filter { ':' in it }
                .associate { it.substringBefore(':') to it.substringAfter(':') },
            poolStart = p.getProperty("pool.start").trim(),
            poolEnd = p.getProperty("pool.end").trim(),
            gateway = p.getProperty("gateway").trim(),
            mask = p.getProperty("mask", "255.255.255.0").trim(),
            dns1 = p.getProperty("dns1", "").trim(),
            dns2 = p.getProperty("dns2", "").trim(),
            leaseSeconds = p.getProperty("lease.seconds", "3600").trim().toInt(),
            mtu = p.getProperty("mtu", "1500").trim().toInt(),
            maxSessionsPerUser = p.getProperty("max.sessions.per.user", "4").trim().toInt()
        )

        fun load(file: File) = from(Properties().apply { file.inputStream().use { load(it) } })
    }
}

class VpnServer(val settings: ServerSettings) {

    private class Lease(val ip: String, val mac: String, @Volatile var expiresAt: Long)

    private inner class Client(val socket: Socket) {
        val out = DataOutputStream(socket.getOutputStream().buffered())
        var user = ""
        var mac = ""
        @Volatile var address: String? = null

        fun send(type: Int, payload: ByteArray) {
            try {
                synchronized(out) { EngineWire.write(out, type, payload) }
            } catch (_: IOException) {
                close()
            }
        }

        fun send(type: Int, fields: Map<String, Any?>) = send(type, EngineWire.encode(fields))

        fun close() {
            try { socket.close() } catch (_: IOException) {}
        }
    }

    private var listener: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Client>()
    private val leases = ConcurrentHashMap<String, Lease>()

    /** The port listened on (the chosen one when settings.port is 0). */
    val port: Int get() = listener?.localPort ?: settings.port

    /** DHCP ACKs sent: first leases and renewals. */
    @Volatile var dhcpAcks = 0

    /** Sessions logged in and holding an address. */
    val sessionCount: Int get() = clients.count { it.address != null }

    /** Listens on 127.0.0.1:settings.port and serves until stop(). */
    fun start(): VpnServer {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port))
        listener = socket
        Thread({ acceptLoop(socket) }, "vpnserver-accept").apply { isDaemon = true }.start()
        return this
    }

    /** Stops listening and drops every session at once (clients see their connection reset). */
    fun stop() {
        try { listener?.close() } catch (_: IOException) {}
        clients.forEach { it.close() }
        clients.clear()
    }

    private fun acceptLoop(listener: ServerSocket) {
        while (!listener.isClosed) {
            val socket = try { listener.accept() } catch (_: IOException) { return }
            socket.tcpNoDelay = true
            Thread({ serve(socket) }, "vpnserver-${socket.port}").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        val client = Client(socket)
        clients.add(client)
        try {
            val input = DataInputStream(socket.getInputStream().buffered())
            if (EngineWire.read(input).type != EngineWire.HELLO) return
            client.send(EngineWire.WELCOME, mapOf("server" to "vpnserver", "mtu" to settings.mtu))
            val auth = EngineWire.read(input)
            if (auth.type != EngineWire.AUTH) return
            val login = EngineWire.decode(auth.payload)
            val code = when {
                login["hub"] != settings.hub -> 8
                settings.users[login["user"]] != login["password"] -> 9
                clients.count { it.user == login["user"] } >= settings.maxSessionsPerUser -> 20
                else -> 0
            }
            if (code != 0) {
                client.send(EngineWire.REJECT, mapOf("code" to code))
                return
            }
            client.user = login["user"] ?: ""
            client.mac = login["mac"] ?: ""
            client.send(EngineWire.AUTH_OK, mapOf("session" to socket.port, "max" to 1, "half" to 0))
            while (true) {
                val frame = EngineWire.read(input)
                when (frame.type) {
                    EngineWire.DATA -> route(client, frame.payload)
                    EngineWire.KEEPALIVE -> client.send(EngineWire.KEEPALIVE, ByteArray(0))
                    EngineWire.DHCP_DISCOVER -> offer(client, EngineWire.decode(frame.payload))
                    EngineWire.DHCP_REQUEST -> request(client, EngineWire.decode(frame.payload))
                    EngineWire.SIZES -> client.send(EngineWire.SIZES, mapOf("mtu" to settings.mtu))
                    EngineWire.BYE -> return
                }
            }
        } catch (_: IOException) {
        } finally {
            clients.remove(client)
            client.close()
        }
    }

    /** Offers the address this MAC held, the one asked for if free, or the first free one; silent when the pool is empty. */
    private fun offer(client: Client, f: Map<String, String>) {
        val mac = f["mac"] ?: client.mac
        val ip = synchronized(leases) {
            val now = System.currentTimeMillis()
            leases.values.firstOrNull { it.mac == mac && it.expiresAt > now }?.ip
                ?: f["want"]?.takeIf { it.isNotEmpty() && inPool(it) && free(it, now) }
                ?: pool().firstOrNull { free(it, now) }
        } ?: return
        client.send(EngineWire.DHCP_OFFER, leaseFields(ip))
    }

    /** Grants (ACK) or refuses (NAK) the requested address; a renewal refreshes the lease. */
    private fun request(client: Client, f: Map<String, String>) {
        val ip = f["ip"] ?: ""
        val granted = synchronized(leases) {
            val now = System.currentTimeMillis()
            val held = leases[ip]
            if (!inPool(ip) || (held != null && held.mac != client.mac && held.expiresAt > now)) {
                false
            } else {
                leases[ip] = Lease(ip, client.mac, now + settings.leaseSeconds * 1000L)
                true
            }
        }
        if (!granted) {
            client.send(EngineWire.DHCP_NAK, mapOf("ip" to ip))
            return
        }
        client.address = ip
        dhcpAcks++
        client.send(EngineWire.DHCP_ACK, leaseFields(ip))
    }

    private fun leaseFields(ip: String) = mapOf("ip" to ip, "mask" to settings.mask, "gw" to settings.gateway,
        "dns1" to settings.dns1, "dns2" to settings.dns2, "lease" to settings.leaseSeconds)

    private fun free(ip: String, now: Long): Boolean = leases[ip].let { it == null || it.expiresAt <= now }

    private fun toInt(ip: String): Long =
        EngineWire.ipv4(ip)?.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) } ?: -1L

    private fun inPool(ip: String): Boolean = toInt(ip) in toInt(settings.poolStart)..toInt(settings.poolEnd)

    private fun pool(): Sequence<String> = (toInt(settings.poolStart)..toInt(settings.poolEnd)).asSequence()
        .map { n -> (3 downTo 0).joinToString(".") { ((n shr (it * 8)) and 0xff).toString() } }

    /** Answers echo requests to the gateway, forwards to another client's address, drops the rest. */
    private fun route(from: Client, p: ByteArray) {
        if (p.size < 20 || (p[0].toInt() shr 4) != 4 || p.size > settings.mtu) return
        val ihl = (p[0].toInt() and 0x0f) * 4
        val dst = EngineWire.ipv4Text(p, 16)
        if (dst == settings.gateway) {
            if (p[9].toInt() == 1 && p.size >= ihl + 8 && p[ihl].toInt() == 8) from.send(EngineWire.DATA, echoReply(p, ihl))
            return
        }
        clients.firstOrNull { it.address == dst && it !== from }?.send(EngineWire.DATA, p)
    }

    private fun echoReply(request: ByteArray, ihl: Int): ByteArray {
        val reply = request.copyOf()
        System.arraycopy(request, 16, reply, 12, 4)
        System.arraycopy(request, 12, reply, 16, 4)
        reply[8] = 64
        reply[ihl] = 0
        EngineWire.sealIcmp(reply, reply.size)
        return reply
    }

    companion object {
        /** Starts a server with these settings, in this process. */
        fun start(settings: ServerSettings): VpnServer = VpnServer(settings).start()

        /** args[0]: the settings file (default stubs/vpnserver/server.properties). Serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(ServerSettings.load(File(args.getOrElse(0) { "stubs/vpnserver/server.properties" })))
            println("vpnserver listening on 127.0.0.1:${server.port}, hub ${server.settings.hub}")
            Thread.currentThread().join()
        }
    }
}
