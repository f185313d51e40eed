package vn.lanriza.softether.plan

import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ServerEndpoint

object PlanConfig {
    /** emuLane value for the RUDP lane. */
    const val RACE_RUDP = 1

    /** emuLane value for the DNS lane. */
    const val RACE_DNS = 2

    /** Login connect timeout in milliseconds. */
    const val LOGIN_CONNECT_MS = 5000

    /**
     * Project a plan attempt into the config the native engine dials.
     *
     * Base credentials/identity + applied's tuning + lane transport = the
     * attempt's config. Returns the config plus the CDN endpoint for this
     * attempt (null unless CDN_WSS), or null when no config is built for the
     * lane (CDN_WSS without an endpoint, or RESTRICTED_ICMP).
     */
    fun forAttempt(
        base: ConnectionConfig,
        spec: AttemptSpec,
        planDials: List<String>
    ): Pair<ConnectionConfig, ServerEndpoint?>? {
        // The applied profile supplies mtu, count, qos, half and udpAccel; noHalfConnection is the
        // inverse of half, and custom host, port and UDP port are cleared so the saved overrides
        // never leak into an attempt.
        val applied = spec.applied
        val target = spec.attempt.target
        // Plan fields override the saved connection prefs on every lane.
        val planned = base.copy(
            mtuOverride = applied.mtu,
            customUdpPort = 0,
            noHalfConnection = !applied.half,
            customHost = "",
            customPort = 0,
            maxConnections = applied.count,
            directServerName = "",
            qos = applied.qos,
            customProfile = false
        )
        // Every dialable address this plan knows becomes a pool candidate;
        // the cert/SNI stay on the target's tlsName.
        val masquePool = planDials.distinct().map { ip ->
            ServerEndpoint(
                sessionId = "plan",
                host = ip,
                serverName = ip,
                directPort = 443,
                dialIndex = if (ip.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) {
                    "directIp"
                } else "directName"
            )
        }
        // The when is exhaustive over AutoLane, so adding a lane forces a decision here.
        return when (spec.lane) {
            // These lanes need target.dial, attempt.port and target.tlsName; a null in any of them
            // throws NullPointerException through the !! operator.
            AutoLane.TCP_PRIMARY, AutoLane.TCP_OTHER_PORTS ->
                planned.copy(
                    host = target.dial!!, port = spec.attempt.port!!,
                    noUdpAccel = !applied.udpAccel, useRudpEmu = false,
                    tcpTransport = true, emuLane = 1,
                    tlsServerName = target.tlsName!!,
                    masqueDialPool = masquePool,
                    forceUdpPorts = emptyList(),
                    cdnProxy = false
                ) to null

            // RUDP-class lanes: UDP transport through the emulator; only the RUDP
            // lane pins its dial port.
            AutoLane.RESTRICTED_RUDP, AutoLane.RESTRICTED_DNS ->
                planned.copy(
                    host = target.dial!!, port = 443,
                    noUdpAccel = !applied.udpAccel,
                    useRudpEmu = true,
                    tcpTransport = false,
                    emuLane = if (spec.lane == AutoLane.RESTRICTED_RUDP) RACE_RUDP else RACE_DNS,
                    tlsServerName = target.tlsName!!,
                    masqueDialPool = masquePool,
                    forceUdpPorts = if (spec.lane == AutoLane.RESTRICTED_RUDP) listOf(spec.attempt.port!!) else emptyList(),
                    cdnProxy = false,
                    allowUdpAccel = applied.udpAccel
                ) to null

            // The return null leaves forAttempt entirely when the base has no CDN endpoint for the
            // target's serverId, so no config is built.
            AutoLane.CDN_WSS -> {
                val endpoint = base.cdnEndpointFor(target.serverId) ?: return null
                // This endpoint becomes the only pool entry, replacing the plan's dial pool. It
                // also becomes the second value of the result. ports.first() throws when the port
                // list is empty.
                val ep = ServerEndpoint(
                    sessionId = endpoint.serverId,
                    host = endpoint.tlsName,
                    serverName = endpoint.tlsName,
                    directPort = endpoint.ports.first(),
                    dialIndex = "cdnws"
                )
                // Only this lane forces UDP acceleration off, sets a 15000 ms node idle timeout
                // and turns cdnProxy on.
                planned.copy(
                    host = endpoint.tlsName,
                    port = endpoint.ports.first(),
                    noUdpAccel = true, useRudpEmu = false,
                    nodeIdleTimeoutMs = 15000,
                    tcpTransport = true, emuLane = 1,
                    tlsServerName = endpoint.tlsName,
                    masqueDialPool = listOf(ep),
                    forceUdpPorts = emptyList(),
                    cdnProxy = true
                ) to ep
            }

            // No dial config is built for the ICMP lane here.
            AutoLane.RESTRICTED_ICMP -> null
        }
    }
}
