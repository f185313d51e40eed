/*
 * Turns a requested stage profile into the settings a session is granted, adjusting connection
 * count, half mode, QoS and UDP acceleration for the lane and proxy, and recording each change as
 * a Deviation.
 */
package vn.lanriza.softether.plan

/**
 * What a connected session actually got. It can differ from the stage that
 * was asked: QoS needs at least two connections, one-link lanes stop at one,
 * and UDP acceleration is dropped on CDN_WSS or behind a proxy.
 */
data class AppliedProfile(
    val count: Int,
    val half: Boolean,
    val qos: Boolean,
    val udpAccel: Boolean,
    val mtu: Int,
    val deviations: List<Deviation>,
) {
    companion object {
        fun of(p: AutoStageProfile, lane: AutoLane, proxy: Boolean): AppliedProfile {
            val out = mutableListOf<Deviation>()
            var count = p.count
            if (lane.oneLink && count > 1) { count = 1; out += Deviation("grantedConnections", "lane") }
            if (lane == AutoLane.CDN_WSS && count > 4) { count = 4; out += Deviation("grantedConnections", "engineLimit") }
            var half = p.half
            // Dropping half before the raise below keeps one-link lanes at one connection; on
            // other lanes half lifts the count to four, so a requested count of 2 becomes 4.
            if (half && count < 2) { half = false; out += Deviation("halfActive", "lane") }
            if (half && count < 4) { count = 4; out += Deviation("grantedConnections", "raised") }
            // Uses the adjusted count, so a one-link lane never keeps QoS.
            val qos = p.qos && count >= 2
            if (p.qos && !qos) out += Deviation("qosSent", "engineLimit")
            val udp = p.udpAccel && lane != AutoLane.CDN_WSS && !proxy
            if (p.udpAccel && !udp)
                out += Deviation("udpAccelRequested", if (proxy) "proxy" else "lane")
            // Compression has no field in the result, so a request for it is only recorded as a
            // deviation.
            if (p.compression) out += Deviation("compression", "engineLimit")
            if (count >= 2 && p.intervalSec != 1)
                out += Deviation("intervalSec", "engineLimit")
            return AppliedProfile(count, half, qos, udp, p.mtu, out.toList())
        }
    }
}
