package vn.lanriza.softether.plan

/**
 * The transports a plan stage can use; ordinal order is the order stages must appear in.
 * [wire] is the lane's name in plan maps, events and the journal.
 */
enum class AutoLane(
    val wire: String,
    /** Plain TLS over TCP to the target: still run from a stale plan. */
    val isTcp: Boolean,
    /** Targets carry a non-empty port list, one attempt per port. */
    val usesPorts: Boolean,
    /** The lane carries a single link, so connection counts stop at one. */
    val oneLink: Boolean,
) {
    TCP_PRIMARY("tcp_primary", true, true, false),
    TCP_OTHER_PORTS("tcp_other_ports", true, true, false),
    RESTRICTED_RUDP("restricted_rudp", false, true, true),
    RESTRICTED_DNS("restricted_dns", false, false, true),
    RESTRICTED_ICMP("restricted_icmp", false, false, true),
    CDN_WSS("cdn_wss", false, false, false);

    companion object {
        /** The lane named [value] on the wire, or null for anything else. */
        fun fromWire(value: Any?): AutoLane? = entries.firstOrNull { it.wire == value }
    }
}
