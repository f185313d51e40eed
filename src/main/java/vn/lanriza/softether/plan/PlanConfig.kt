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
            mtu = applied.mtu,
            customUdpPort = 0,
            useEncrypt = !applied.half,
            fallbackHost = "",
            fallbackPort = 0,
            maxConnections = applied.count,
            secondarySni = "",
            noDelay = applied.qos,
            manualTuning = false
        )
        // Every dialable address this plan knows becomes a pool candidate;
        // the cert/SNI stay on the target's tlsName.
        val masquePool = planDials.distinct().map { ip ->
            ServerEndpoint(
                serverId = "plan",
                dial = ip,
                tlsName = ip,
                port = 443,
                kind = if (ip.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) {
                    ServerEndpoint.KIND_DIRECT_IP
                } else ServerEndpoint.KIND_DIRECT_NAME
            )
        }
        // The when is exhaustive over AutoLane, so adding a lane forces a decision here.
        return when (spec.lane) {
            // These lanes need target.dial, attempt.port and target.tlsName; a null in any of them
            // throws NullPointerException through the !! operator.
            AutoLane.TCP_PRIMARY, AutoLane.TCP_OTHER_PORTS ->
                planned.copy(
                    primaryHost = target.dial!!, primaryPort = spec.attempt.port!!,
                    noUdpAcceleration = !applied.udpAccel, rudpOnly = false,
                    tcpRaceEnabled = true, transportRaceModes = 1,
                    primarySni = target.tlsName!!,
                    serverEndpoints = masquePool,
                    rudpAltPorts = emptyList(),
                    cdnTransport = false
                ) to null

            // RUDP-class lanes: UDP transport through the emulator; only the RUDP
            // lane pins its dial port.
            AutoLane.RESTRICTED_RUDP, AutoLane.RESTRICTED_DNS ->
                planned.copy(
                    primaryHost = target.dial!!, primaryPort = 443,
                    noUdpAcceleration = !applied.udpAccel,
                    rudpOnly = true,
                    tcpRaceEnabled = false,
                    transportRaceModes = if (spec.lane == AutoLane.RESTRICTED_RUDP) RACE_RUDP else RACE_DNS,
                    primarySni = target.tlsName!!,
                    serverEndpoints = masquePool,
                    rudpAltPorts = if (spec.lane == AutoLane.RESTRICTED_RUDP) listOf(spec.attempt.port!!.toString()) else emptyList(),
                    cdnTransport = false,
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
                    serverId = endpoint.serverId,
                    dial = endpoint.tlsName,
                    tlsName = endpoint.tlsName,
                    port = endpoint.ports.first(),
                    kind = ServerEndpoint.KIND_CDN_WS
                )
                // Only this lane forces UDP acceleration off, sets a 15000 ms node idle timeout
                // and turns cdnProxy on.
                planned.copy(
                    primaryHost = endpoint.tlsName,
                    primaryPort = endpoint.ports.first(),
                    noUdpAcceleration = true, rudpOnly = false,
                    connectTimeoutMs = 15000,
                    tcpRaceEnabled = true, transportRaceModes = 1,
                    primarySni = endpoint.tlsName,
                    serverEndpoints = listOf(ep),
                    rudpAltPorts = emptyList(),
                    cdnTransport = true
                ) to ep
            }

            // No dial config is built for the ICMP lane here.
            AutoLane.RESTRICTED_ICMP -> null
        }
    }
}
