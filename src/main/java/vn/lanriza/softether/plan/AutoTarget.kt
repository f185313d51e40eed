/*
 * Validates and serializes a lane's dial target. The rules depend on the lane: a CDN_WSS target is
 * reduced to its server id alone. Every other lane needs a host, a TLS name and a port list. parse
 * checks the shape against the lane, and toMap writes back only the keys that parse accepts.
 */
package vn.lanriza.softether.plan

/**
 * A server and its dial target for one lane. CDN_WSS carries only [serverId]; other
 * lanes carry the host, the TLS name and a list of distinct ports (at most [MAX_PORTS]).
 */
data class AutoTarget(
    /** Logical server id. */
    val serverId: String,
    /** Dial host; null on CDN_WSS. */
    val dial: String? = null,
    /** TLS verification name; null on CDN_WSS. */
    val tlsName: String? = null,
    /** Probe ports; empty on CDN_WSS. */
    val ports: List<Int> = emptyList(),
) {
    fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>("serverId" to serverId)
        dial?.let { map.put("dial", it) }
        tlsName?.let { map.put("tlsName", it) }
        // Ports are written only when dial is set, so a CDN_WSS target's map holds just serverId.
        if (dial != null) map.put("ports", ports.map { it.toLong() })
        return map
    }

    companion object {
        /** Upper bound on the number of ports one target may carry. */
        const val MAX_PORTS = 32

        /**
         * Lane-shape validation: CDN_WSS allows only `serverId`; other lanes need a port
         * list of distinct ports in 1..65535, at most [MAX_PORTS], non-empty exactly when
         * the lane uses ports.
         */
        internal fun parse(o: Any?, path: String, lane: AutoLane): AutoTarget {
            val m = o as? Map<*, *> ?: fail("invalid", path)
            val serverId = match(m, path, "serverId", Wire.INSTANCE::isId)
            // On CDN_WSS, any key other than serverId is rejected at that key's own path.
            if (lane == AutoLane.CDN_WSS) {
                for (k in m.keys) {
                    if (k != "serverId") fail("invalid", joinPath(path, k.toString()))
                }
                return AutoTarget(serverId = serverId)
            }
            val dial = match(m, path, "dial", Wire.INSTANCE::isHost)
            val tlsName = match(m, path, "tlsName", Wire.INSTANCE::isHost)
            val portsValue = requireValue(m, path, "ports")
            val psp = joinPath(path, "ports")
            val list = portsValue as? List<*>
            // The empty check is tied to the lane: an empty list fails when lane.usesPorts is
            // true, and a non-empty list fails when it is false.
            if (list == null || list.size > MAX_PORTS || list.isEmpty() == lane.usesPorts) {
                fail("invalid", psp)
            }
            val ports = ArrayList<Int>()
            for (v in list) {
                // A null from Wire.int is rejected on the next line, and so is a repeat, so [443,
                // 443] fails at the ports path.
                val port = Wire.INSTANCE.int_(v, 1, 65535)?.toInt()
                // Each port must be in range and appear only once.
                if (port == null || ports.contains(port)) fail("invalid", psp)
                ports.add(port)
            }
            // toList stores a separate read-only list rather than the working ArrayList.
            return AutoTarget(serverId = serverId, dial = dial, tlsName = tlsName, ports = ports.toList())
        }
    }
}
