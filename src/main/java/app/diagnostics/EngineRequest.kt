/*
 * EngineRequest holds one profile's connect settings as an immutable value and turns them into
 * other forms. buildConfig takes one of two paths: a CDN path when cdnTransport is set, and
 * otherwise a direct path that dials the given host and uses the other configured host as
 * fallback. Both paths share cdnConnections for the socket count and then apply the DNS override.
 * toMap gives a sparse key-value view, toConnectionConfig runs buildConfig for the primary host
 * with the transport fields cleared, and toString gives a short summary.
 */
package app.diagnostics

import vn.lanriza.softether.model.AuthMethod
import vn.lanriza.softether.model.CdnEndpoint
import vn.lanriza.softether.model.CdnRoute
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ServerEndpoint
import vn.lanriza.softether.plan.AutoPlan
import vn.lanriza.softether.util.SizeNegotiation

/**
 * The connect parameters of one profile. [buildConfig] turns them into the engine's
 * [ConnectionConfig], and [toMap] gives a key-value view of them.
 */
data class EngineRequest(
    val primaryHost: String,
    val primaryPort: Int,
    val fallbackHost: String,
    val fallbackPort: Int,
    val username: String,
    val password: String,
    val hub: String,
    val proxyHost: String?,
    val proxyPort: Int?,
    val proxyUser: String?,
    val proxyPass: String?,
    val killSwitch: Boolean,
    val dnsOverride: List<String>?,
    val tuning: EngineTuning,
    val tuningAuto: Boolean?,
    val primaryTlsName: String?,
    val fallbackTlsName: String?,
    val endpoints: List<ServerEndpoint>,
    val restricted: Boolean,
    val transportSpec: TransportSelection?,
    val rudpPorts: List<Int>,
    val cdnTransport: Boolean,
    val cdnEndpoints: List<CdnEndpoint>,
    val cdnEdgeIps: List<String>,
    val cdnRoute: CdnRoute?,
    val autoPlan: AutoPlan?,
    val accountScope: String?,
    val sniFallbackMode: Int,
    val sniFallbackAt: Long,
    val sizeSeeds: SizeNegotiation.Seeds?,
) {
    /** Four connections when automatic tuning asks for half-connection with only 2 or 3 sockets, else null. */
    val cdnConnections: Int?
        get() = tuning.maxConnections
            ?.takeIf { tuningAuto == true && tuning.halfConnection == true && it in 2..3 }
            ?.let { 4 }

    /**
     * Hosts are matched by plain string equality and checked in order, so if both hosts are the
     * same string the primary TLS name wins. An unknown host, or a host whose TLS name is null,
     * yields an empty string.
     */
    fun tlsNameFor(host: String): String = when (host) {
        primaryHost -> primaryTlsName
        fallbackHost -> fallbackTlsName
        else -> null
    }.orEmpty()

    /**
     * Maps this request to a native [ConnectionConfig].
     *
     * [server] and [port] are the host this attempt dials; the other configured host becomes the
     * fallback. In CDN mode the first CDN endpoint is dialled instead.
     */
    fun buildConfig(server: String, port: Int): ConnectionConfig {
        val t = tuning
        // An empty override list counts as no override, so useDnsOverride stays false and the DNS
        // copy at the end is skipped.
        val dns = dnsOverride?.ifEmpty { null }
        val config = if (cdnTransport) {
            // Every CDN endpoint is dialled by its TLS name on its first port.
            val cdnServers = cdnEndpoints.map {
                // Each CDN endpoint needs at least one port, because first() throws on an empty
                // list. The dial host and the TLS name are both set to the endpoint's TLS name.
                ServerEndpoint(it.serverId, it.tlsName, it.tlsName, it.ports.first(), "cdnws")
            }
            // With no CDN endpoints, the config falls back to primaryHost on port 443 with an
            // empty SNI.
            val endpoint = cdnEndpoints.firstOrNull()
            // For example, automatic half-connection tuning with maxConnections 3 gives 4. A
            // manual value of 40 is clamped to 32, 0 becomes 1, and no value at all gives 2.
            val connections = (cdnConnections ?: t.maxConnections ?: 2).coerceIn(1, 32)
            // The CDN config has no fallback host and no proxy settings, and it always turns off
            // UDP acceleration. noDelay here uses the clamped connection count rather than the raw
            // tuning value.
            ConnectionConfig(
                primaryHost = endpoint?.tlsName ?: primaryHost,
                primaryPort = endpoint?.ports?.first() ?: 443,
                username = username,
                password = password,
                hubName = hub,
                accountName = "RaldaTia",
                dnsSecondary = "",
                mtu = t.mtu ?: 1400,
                deviceName = "",
                noUdpAcceleration = true,
                connectTimeoutMs = 15000,
                authMethod = AuthMethod.PLAIN_PASSWORD,
                clientName = "RaldaTia",
                clientVersion = "6.2.2",
                clientBuild = 102,
                useEncrypt = !(t.halfConnection ?: false),
                useDnsOverride = dns != null,
                disconnectKillSwitch = killSwitch,
                fallbackHost = "",
                fallbackPort = 0,
                certInsecure = false,
                maxConnections = connections,
                tcpRaceEnabled = true,
                transportRaceModes = 0,
                primarySni = endpoint?.tlsName.orEmpty(),
                serverEndpoints = cdnServers,
                noDelay = (t.qos ?: true) && connections >= 2,
                cdnTransport = true,
                cdnEndpoints = cdnEndpoints,
                cdnEdgeIps = cdnEdgeIps,
                cdnRoute = cdnRoute,
                sniFallbackMode = sniFallbackMode,
                sizeSeeds = sizeSeeds?.copy(auto = tuningAuto == true),
            )
        } else {
            // Bits in raceModes: 1 is UDP, 2 is DNS and 4 is ICMP, as toMap spells out. For
            // example, raceModes 5 masked with 3 gives 1, so RUDP is used when there is no proxy.
            // raceModes 4 alone masks to 0, so no RUDP and TCP racing stays on.
            val spec = transportSpec
            // RUDP races only without a proxy: when the selection has a UDP or DNS carrier, or,
            // with no selection, on a restricted network.
            val useRudp = proxyHost == null &&
                (if (spec != null) (spec.raceModes and 3) != 0 else restricted)
            // If server matches neither configured host, the fallback is the primary host.
            // maxConnections defaults to 0 here, not 2, while noDelay reads the raw tuning value
            // with a default of 4. rudpOnly needs a selection without TCP and active RUDP. Race
            // modes stay 3 when RUDP is off. Alternate RUDP ports are passed only when the UDP bit
            // is set or there is no selection.
            ConnectionConfig(
                primaryHost = server,
                primaryPort = port,
                username = username,
                password = password,
                hubName = hub,
                accountName = "RaldaTia",
                dnsSecondary = "",
                mtu = t.mtu ?: 1400,
                deviceName = "",
                noUdpAcceleration = t.udpAcceleration == false || proxyHost != null,
                rudpOnly = spec != null && !spec.tcp && useRudp,
                authMethod = AuthMethod.PLAIN_PASSWORD,
                clientName = "RaldaTia",
                clientVersion = "6.2.2",
                clientBuild = 102,
                useEncrypt = !(t.halfConnection ?: false),
                useDnsOverride = dns != null,
                proxyHost = proxyHost.orEmpty(),
                proxyPort = proxyPort ?: 0,
                proxyUsername = proxyUser.orEmpty(),
                proxyPassword = proxyPass.orEmpty(),
                disconnectKillSwitch = killSwitch,
                fallbackHost = if (server == primaryHost) fallbackHost else primaryHost,
                fallbackPort = if (server == primaryHost) fallbackPort else primaryPort,
                certInsecure = false,
                maxConnections = cdnConnections ?: t.maxConnections ?: 0,
                tcpRaceEnabled = !useRudp,
                transportRaceModes = if (spec != null && useRudp) spec.raceModes and 3 else 3,
                primarySni = tlsNameFor(server),
                secondarySni = tlsNameFor(if (server == primaryHost) fallbackHost else primaryHost),
                serverEndpoints = endpoints,
                noDelay = (t.qos ?: true) && (t.maxConnections ?: 4) >= 2,
                manualTuning = tuningAuto == false,
                rudpAltPorts = if (useRudp && (spec == null || (spec.raceModes and 1) != 0)) rudpPorts.map { it.toString() } else emptyList(),
                sniFallbackMode = sniFallbackMode,
                sizeSeeds = sizeSeeds?.copy(auto = tuningAuto == true),
                pinnedTuning = tuningAuto == false,
            )
        }
        // Any dns list that is not null has at least one entry, so dns[0] cannot fail. Entries
        // after the second are dropped.
        if (dns == null) return config
        // The second DNS server repeats the first when only one is given.
        return config.copy(dnsPrimary = dns[0], dnsSecondary = if (dns.size > 1) dns[1] else dns[0])
    }

    /** The connect parameters as a key-value map; unset optional values are left out. */
    fun toMap(): Map<String, Any?> = buildMap {
        // These seven keys are always written, including the password.
        put("primaryHost", primaryHost)
        put("primaryPort", primaryPort)
        put("fallbackHost", fallbackHost)
        put("fallbackPort", fallbackPort)
        put("username", username)
        put("password", password)
        put("hub", hub)
        // Each proxy field is written on its own, so a host can appear without a port.
        proxyHost?.let { put("proxyHost", it) }
        proxyPort?.let { put("proxyPort", it) }
        proxyUser?.let { put("proxyUser", it) }
        proxyPass?.let { put("proxyPass", it) }
        put("killSwitch", killSwitch)
        dnsOverride?.let { put("dnsOverride", it) }
        // The nested tuning map is added only when at least one tuning field is set.
        buildMap<String, Any> {
            tuning.maxConnections?.let { put("maxConnections", it) }
            tuning.halfConnection?.let { put("halfConnection", it) }
            tuning.mtu?.let { put("mtu", it) }
            tuning.udpAcceleration?.let { put("udpAcceleration", it) }
            tuning.qos?.let { put("qos", it) }
        }.takeIf { it.isNotEmpty() }?.let { put("tuning", it) }
        tuningAuto?.let { put("tuningAuto", it) }
        primaryTlsName?.let { put("primaryTlsName", it) }
        fallbackTlsName?.let { put("fallbackTlsName", it) }
        endpoints.takeIf { it.isNotEmpty() }?.let {
            put(
                "endpoints",
                it.map { e ->
                    mapOf(
                        "serverId" to e.serverId,
                        "dial" to e.dial,
                        "tlsName" to e.tlsName,
                        "port" to e.port,
                        "kind" to e.kind,
                    )
                },
            )
        }
        // A mode other than 0, 1 or 2 writes no sniFallback key, but the next line still records
        // sniFallbackAt for it.
        when (sniFallbackMode) {
            1 -> put("sniFallback", "retry")
            2 -> put("sniFallback", "first")
        }
        if (sniFallbackMode != 0) put("sniFallbackAt", sniFallbackAt)
        sizeSeeds?.let { put("sizeSeeds", it.toMap()) }
        // The plan block writes CDN data only when cdnTransport is false. The block below writes
        // it when cdnTransport is true, so no key is written twice.
        autoPlan?.let { plan ->
            put("autoPlan", plan.toMap())
            accountScope?.let { put("accountScope", it) }
            if (!cdnTransport) {
                cdnEndpoints.takeIf { it.isNotEmpty() }?.let {
                    put("cdnEndpoints", it.map(CdnUtils::endpointToMap))
                }
                cdnEdgeIps.takeIf { it.isNotEmpty() }?.let { put("cdnEdgeIps", it) }
                cdnRoute?.let { put("cdnRoute", CdnUtils.routeToMap(it)) }
            }
        }
        // The CDN keys are written whether or not a plan is present. The restricted, transports
        // and rudpPorts keys are left out in this mode.
        if (cdnTransport) {
            put("transport", "cdnws")
            cdnEndpoints.takeIf { it.isNotEmpty() }?.let {
                put("cdnEndpoints", it.map(CdnUtils::endpointToMap))
            }
            cdnEdgeIps.takeIf { it.isNotEmpty() }?.let { put("cdnEdgeIps", it) }
            cdnRoute?.let { put("cdnRoute", CdnUtils.routeToMap(it)) }
        } else {
            // restricted is written only when true.
            if (restricted) put("restricted", true)
            // The transport names come from the raceModes bits. For example, tcp with raceModes 6
            // gives ["tcp", "rudp.dns", "rudp.icmp"].
            transportSpec?.let {
                put(
                    "transports",
                    listOfNotNull(
                        "tcp".takeIf { _ -> it.tcp },
                        "rudp.udp".takeIf { _ -> (it.raceModes and 1) != 0 },
                        "rudp.dns".takeIf { _ -> (it.raceModes and 2) != 0 },
                        "rudp.icmp".takeIf { _ -> (it.raceModes and 4) != 0 },
                    ),
                )
            }
            // The ports are kept as integers here, while buildConfig turns them into strings.
            rudpPorts.takeIf { it.isNotEmpty() }?.let { put("rudpPorts", it) }
        }
    }

    /** The config for the primary host over plain transports, with the CDN data carried along. */
    fun toConnectionConfig(): ConnectionConfig = copy(
        endpoints = emptyList(),
        restricted = false,
        transportSpec = null,
        rudpPorts = emptyList(),
        cdnTransport = false,
    ).buildConfig(primaryHost, primaryPort).copy(
        cdnEndpoints = cdnEndpoints,
        cdnEdgeIps = cdnEdgeIps,
        cdnRoute = cdnRoute,
    )

    override fun toString(): String = buildString {
        append("EngineRequest(")
        // Endpoints are shown only by server id, and the proxy only as a flag, so no hosts or
        // credentials appear in the text.
        append(if (endpoints.isEmpty()) "two hosts" else "endpoints=${endpoints.joinToString(",", "[", "]") { it.serverId }}")
        append(", proxy=${proxyHost != null}")
        if (cdnTransport) append(", cdnws nodes=${cdnEndpoints.size}")
        autoPlan?.let { append(", plan=${it.planId}") }
        append(")")
    }
}
