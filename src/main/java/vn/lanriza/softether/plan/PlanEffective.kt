/*
 * Compares what the applied profile asked for with what the native engine reports, and returns a
 * schema-keyed map of effective values plus a list of deviations. The deviations start from the
 * profile's own and gain one entry for each requested feature the engine did not deliver. Unknown
 * values from the engine are left out of the map rather than guessed, and out-of-range numbers are
 * dropped.
 */
package vn.lanriza.softether.plan

/**
 * Pure planned-vs-effective derivation: planned = the applied profile,
 * effective = what the native engine reports. Deviations carry a class
 * ("serverRefused", "engineLimit", "pathDown" or "lane").
 */
object PlanEffective {
    fun of(
        applied: AppliedProfile,
        lane: AutoLane,
        n: NativeEffective,
        mtuApplied: Int?,
        emulatorSurvived: Boolean = false,
    ): Map<String, Any> {
        val devs = applied.deviations.toMutableList()
        val grantedConnections = n.granted
        // The login count takes precedence over the applied count. For example, with 4 requested
        // and 2 granted, a deviation is added: "lane" on a oneLink lane, otherwise
        // "serverRefused".
        val requestedConnections = n.loginCount ?: applied.count
        if (grantedConnections != null && grantedConnections < requestedConnections) {
            // One-link lanes report the lane as the cause, not a server refusal.
            devs += Deviation("grantedConnections",
                if (lane.oneLink) "lane"
                else "serverRefused")
        }
        // Half mode counts as active only when the login asked for it and the server granted it;
        // the reported receiveChild value is then the result. Otherwise the value is false when
        // either flag is false, or null when nothing is known.
        val halfActive = when {
            n.loginHalf == false -> false
            n.halfGranted == false -> false
            n.halfGranted == true && n.receiveChild != null -> n.receiveChild
            else -> null
        }
        // If the login dropped half mode, the cause is "pathDown" when the emulator survived,
        // otherwise "engineLimit".
        if (applied.half && n.loginHalf == false) {
            devs += Deviation("halfActive", if (emulatorSurvived) "pathDown" else "engineLimit")
        }
        if (applied.half && n.loginHalf == true && n.halfGranted == false) {
            devs += Deviation("halfActive", "serverRefused")
        }
        if (applied.half && n.halfWithoutReceivePath) {
            devs += Deviation("halfActive", "pathDown")
        }
        // The udpActive report is ignored when the login did not request UDP acceleration.
        val udpActive = if (n.loginUdpAccel == false) false else n.udpActive
        if (applied.udpAccel && n.loginUdpAccel == false) {
            devs += Deviation("udpAccelRequested", "engineLimit")
        }
        if (applied.udpAccel && n.loginUdpAccel == true && n.udpAccelDown) {
            devs += Deviation("udpActive", "pathDown")
        }
        // TCP lanes map udpActive true to "udpAccel" and false to "tcp". The CDN lane is always
        // "wss".
        val dataPath = when (lane) {
            AutoLane.TCP_PRIMARY, AutoLane.TCP_OTHER_PORTS -> when (udpActive) {
                true -> "udpAccel"
                false -> "tcp"
                null -> null
            }
            AutoLane.RESTRICTED_RUDP -> resolveUdpPath(udpActive, n, "rudp")
            AutoLane.RESTRICTED_DNS -> resolveUdpPath(udpActive, n, "dns")
            AutoLane.RESTRICTED_ICMP -> resolveUdpPath(udpActive, n, "icmp")
            AutoLane.CDN_WSS -> "wss"
        }
        // Map to schema field names
        val map = LinkedHashMap<String, Any>().apply {
            // A grant of 0 or above 32 is left out of the map, but the grant deviation above is
            // still recorded.
            grantedConnections?.takeIf { it in 1..32 }?.let { put("grantedConnections", it.toLong()) }
            n.live?.takeIf { it.toInt() in 0..32 }?.let { put("liveConnections", it.toLong()) }
            if (halfActive != null) put("halfActive", halfActive)

            n.loginQos?.let { put("qosSent", it) }
            n.loginUdpAccel?.let { put("udpAccelRequested", it) }
            udpActive?.let { put("udpActive", it) }
            dataPath?.let { put("dataPath", it) }
            // An MTU outside 500..1500, such as 9000, is omitted.
            mtuApplied?.takeIf { it in 500..1500 }?.let { put("mtuApplied", it.toLong()) }

            // Duplicate deviations are removed with distinct before each one is converted by
            // toMap.
            put("deviations", devs.distinct().map { it.toMap() })
        }
        return map
    }

    /** Data path on RUDP-class lanes: "udpAccel" when UDP is active; the
     *  lane's [fallback] when it is not; when unknown, null if the login
     *  requested UDP acceleration, else [fallback]. */
    private fun resolveUdpPath(
        udpActive: Boolean?,
        effective: NativeEffective,
        fallback: String,
    ): String? = when (udpActive) {
        true -> "udpAccel"
        false -> fallback
        // An unknown UDP state stays null when acceleration was requested, because UDP might still
        // be carrying data.
        null -> if (effective.loginUdpAccel == true) null else fallback
    }
}
