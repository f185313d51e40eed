/*
 * Turns the core's bulk snapshot array into an Info used for log lines and status entries, and
 * clamps the tunnel MTU to a per-lane ceiling derived from an assumed 1492-byte path. Memory
 * tracks failed bulk attempts per network, lane and server: failed() raises the count through
 * failuresAfter and returns rememberMs of it, blocked() checks the stored time against that same
 * backoff, and passed() deletes the entry. Entries live in a pluggable Store, and MapStore is the
 * in-memory default.
 */
package vn.lanriza.softether.util

/** R-UDP bulk mode: the core's bulk state snapshot ([Info]), MTU clamping per lane, and the memory of failed
 *  attempts that decides whether to try again. */
object RudpBulk {
    // State: where this tunnel stands on the upgrade.
    const val OFF = 0; const val PROVING = 1; const val ON = 2; const val RX_ONLY = 3; const val FAILED = 4
    // Why the last attempt failed (0 = none / didn't try). None of the four below is remembered.
    const val WHY_TIMED_OUT = 11   // the proof timed out
    const val WHY_ABORTED = 12     // the proof was cut short
    const val WHY_NO_TIME = 13     // no time left to run the proof
    const val WHY_NO_RESOURCES = 14 // no resources to run the proof
    // The three transport lanes.
    const val LANE_UDP = 0; const val LANE_DNS = 1; const val LANE_ICMP = 2

    /** Snapshot of the core's bulk state for one tunnel. */
    data class Info(
        val state: Int = 0,
        val why: Int = 0,
        val lane: Int = LANE_UDP,
        /** Whether this tunnel runs over R-UDP; [statusKey] and [sockBufStatus] report nothing otherwise. */
        val onRudp: Boolean = false,
        val mtuCeiling: Int = ASSUMED_PATH_MTU - RUDP_OVERHEAD,
        val mtuProved: Int = 0,
        val rxFrames: Long = 0,
        val txFrames: Long = 0,
        val rxQueueDrops: Long = 0,
        val proofMs: Int = 0,
        val clearsMemory: Boolean = false,
        /** Socket receive / send buffer sizes reported by the core; 0 = not reported. */
        val sockRxBuf: Long = 0,
        val sockTxBuf: Long = 0,
    ) {
        /** Bulk is proving, on, or receive-only. */
        val carriesData: Boolean get() = state == ON || state == RX_ONLY || state == PROVING
        val proved: Boolean get() = state == ON || state == RX_ONLY   // the datagram path passed its proof

        /** One-line summary for logs. */
        fun logLine(tunnelMtu: Int): String = when {
            // The tunnel MTU comes from the caller, not from this snapshot; statusText gives "on"
            // or "rx-only:<reason>" here.
            proved -> "R-UDP bulk: ${statusText()} (v2, ${laneName(lane)}), tunnel MTU $tunnelMtu, proof ${proofMs} ms"
            // REASONS is indexed by why, and getOrElse turns an out-of-range code into an empty
            // reason instead of throwing, so why 11 reads "proof-timed-out".
            state == FAILED -> "R-UDP bulk: off:proof (${laneName(lane)}): ${REASONS.getOrElse(why) { "" }}; connecting again without it"
            else -> "R-UDP bulk: ${statusText()} (${laneName(lane)}), tunnel MTU $tunnelMtu"
        }

        /** Socket buffer sizes as status entries. Empty when not on R-UDP; unreported sizes are left out. */
        fun sockBufStatus(): Map<String, Long> {
            // Off R-UDP no keys are produced, even when buffer sizes were reported.
            if (!onRudp) return emptyMap()
            return buildMap {
                // Zero or negative sizes count as unreported and are left out.
                if (sockRxBuf > 0) put("rudpRxBufBytes", sockRxBuf)
                if (sockTxBuf > 0) put("rudpTxBufBytes", sockTxBuf)
            }
        }

        /** [statusText] when on R-UDP, null otherwise. */
        fun statusKey(): String? = if (onRudp) statusText() else null

        /** Compact value: on, off:<why>, or rx-only:<why>. */
        fun statusText(): String = when (state) {
            ON -> "on"
            RX_ONLY -> "rx-only:" + REASONS.getOrElse(why) { "" }
            // Both states report off:proof whatever why holds.
            PROVING, FAILED -> "off:proof"
            else -> "off:" + REASONS.getOrElse(why) { "" }.ifEmpty { "manual" }
        }

        companion object {
            /** Builds an [Info] from the core's snapshot array. A missing or short array gives the defaults;
             *  trailing words the array lacks read as zero. Word 9 is not read. */
            fun fromNative(s: LongArray?): Info {
                // An array with fewer than eight words gives every default, including an
                // mtuCeiling of 1492 - 109 = 1383.
                if (s == null || s.size < 8) return Info()
                // Words 0 to 7 are required; words 8 and 10 to 13 use getOrElse, so a nine-word
                // array fills rxQueueDrops and leaves the rest at zero.
                return Info(
                    state = s[0].toInt(),
                    why = s[1].toInt(),
                    lane = s[2].toInt(),
                    onRudp = s[3] != 0L,
                    mtuCeiling = s[4].toInt(),
                    mtuProved = s[5].toInt(),
                    rxFrames = s[6],
                    txFrames = s[7],
                    rxQueueDrops = s.getOrElse(8) { 0L },
                    proofMs = s.getOrElse(10) { 0L }.toInt(),
                    clearsMemory = s.getOrElse(11) { 0L } != 0L,
                    sockRxBuf = s.getOrElse(12) { 0L },
                    sockTxBuf = s.getOrElse(13) { 0L },
                )
            }
        }
    }

    /**
     * Unknown lane codes are named udp, matching the fallback in laneOverhead.
     */
    private fun laneName(lane: Int) = when (lane) {
        LANE_ICMP -> "icmp"
        LANE_DNS -> "dns"
        else -> "udp"
    }

    /** A pinned [mtu] is kept as is, with a warning when it exceeds the lane's ceiling; otherwise it is clamped
     *  to the ceiling of [lane]. */
    fun applyMtu(mtu: Int, lane: Int, pin: Boolean): Mtu =
        if (pin) Mtu(mtu, mtu > mtuCeiling(lane)) else Mtu(minOf(mtu, mtuCeiling(lane)), warn = false)

    /** Remembers failed bulk attempts per (network, lane, server) and how long each lane stays off.
     *  Attempts on an unknown network are never remembered. */
    class Memory(private val store: Store = MapStore()) {
        /** True while a remembered failure on this lane is still within its backoff. */
        fun blocked(network: String, lane: Int, server: String, nowMs: Long, wholesale: Boolean = false): Boolean {
            // Unknown networks are never blocked, because failed and passed never touch the store
            // for them.
            if (network == UNKNOWN) return false
            val entry = store.get(keyOf(network, lane, server, wholesale)) ?: return false
            val at = entry.first
            val backoff = rememberMs(entry.second)
            // When the stored time is ahead of now, the gap ahead is measured instead; with a 1 h
            // backoff, a stamp 30 min in the future blocks and one 2 h in the future does not.
            return if (at > nowMs) at - nowMs < backoff else nowMs - at < backoff
        }

        /** Remember one failure and return how long the lane stays off: 10 minutes, 1 hour, then doubling to one day. */
        fun failed(network: String, lane: Int, server: String, nowMs: Long, why: Int = WHY_WORST_UNSEEN, wholesale: Boolean = false): Long {
            // Unremembered reasons return 0 without reading, pruning or writing the store.
            if (network == UNKNOWN || !remembered(why)) return 0
            val key = keyOf(network, lane, server, wholesale)
            // Pruning runs before the lookup, so an entry stamped more than eight days ago is
            // dropped and the count starts again from zero.
            store.prune(nowMs - FORGET_MS)
            val prior = store.get(key)
            // With no prior entry, WHY_WORST_UNSEEN gives 1 (10 min), and any other remembered
            // reason gives 2 (1 h).
            val failures = failuresAfter(prior?.second ?: 0, why)
            // The stored count stops at 16, but the returned time uses the uncapped count; from
            // seven failures on, both already give the 24 h cap.
            store.put(key, nowMs, minOf(failures, 16))
            return rememberMs(failures)
        }

        /** Forget the failure entry after a successful run. */
        fun passed(network: String, lane: Int, server: String, wholesale: Boolean = false) {
            if (network == UNKNOWN) return
            // Only the key for the given wholesale flag is removed, and the other variant stays.
            store.remove(keyOf(network, lane, server, wholesale))
        }

        /** True when an entry exists for this key. */
        fun hasEntry(network: String, lane: Int, server: String, wholesale: Boolean): Boolean =
            network != UNKNOWN && store.get(keyOf(network, lane, server, wholesale)) != null

        /** Bit mask of the lanes with a live block on ([network], [server]). */
        fun offLanes(network: String, server: String, nowMs: Long): Int {
            var mask = 0
            // Bit l stands for lane l, so blocks on UDP and ICMP give 0b101 = 5; only the plain
            // key is checked, never the wholesale one.
            for (l in 0..2) if (blocked(network, l, server, nowMs)) mask = mask or (1 shl l)
            return mask
        }

        // get returns the pair (time of the last failure, failure count), or null when no entry
        // exists.
        interface Store {
            fun get(key: String): Pair<Long, Int>? // first = atMs, second = failures
            fun put(key: String, atMs: Long, failures: Int)
            fun remove(key: String)
            /**
             * By default nothing is pruned, so a store that does not override this keeps entries
             * until passed removes them.
             */
            fun prune(olderThanMs: Long) {}
        }

        // Each call locks the instance on its own; entries last only as long as this object.
        class MapStore : Store {
            private val m = HashMap<String, Pair<Long, Int>>()
            @Synchronized override fun get(key: String) = m[key]
            @Synchronized override fun put(key: String, atMs: Long, failures: Int) { m[key] = Pair(atMs, failures) }
            @Synchronized override fun remove(key: String) { m.remove(key) }
            /**
             * Entries whose last failure is before the cutoff are removed.
             */
            @Synchronized override fun prune(olderThanMs: Long) { m.entries.removeAll { it.value.first < olderThanMs } }
            @Synchronized fun size() = m.size
        }

        companion object {
            /** Key for an entry on (network, lane, server); [wholesale] entries get a separate "|sizes" key. */
            private fun keyOf(network: String, lane: Int, server: String, wholesale: Boolean = false): String {
                // Network "home", lane 2 and server "s" give "home/2/s", or "home/2/s|sizes" when
                // wholesale.
                val base = "$network/$lane/$server"
                return if (wholesale) "$base|sizes" else base
            }

            const val UNKNOWN = "unknown"
            /**
             * 8 × 24 × 60 × 60000 = 691,200,000 ms.
             */
            const val FORGET_MS = 8 * 24 * 60 * 60_000L   // entries older than eight days are pruned
        }
    }

    /**
     * Codes 11 to 14 are the only reasons that are not remembered; every other code counts,
     * including 0.
     */
    fun remembered(why: Int): Boolean = why != WHY_TIMED_OUT && why != WHY_ABORTED && why != WHY_NO_TIME && why != WHY_NO_RESOURCES

    /** The tunnel MTU ceiling for [lane] on an [ASSUMED_PATH_MTU] path. */
    fun mtuCeiling(lane: Int): Int = ASSUMED_PATH_MTU - laneOverhead(lane)

    /** Failure count after one more failure for [why]; reasons that are not remembered leave [prior] unchanged.
     *  Any remembered reason but [WHY_WORST_UNSEEN] counts at least 2. */
    fun failuresAfter(prior: Int, why: Int): Int {
        if (!remembered(why)) return prior
        val n = prior + 1
        // Prior 0 with why 5 gives 2, prior 1 with why 5 also gives 2, and prior 0 with why 10
        // gives 1.
        return if (why == WHY_WORST_UNSEEN || n >= 2) n else 2
    }

    /** Overhead of [lane] subtracted from the path MTU. */
    private fun laneOverhead(lane: Int) = when (lane) {
        // Ceilings are 1492 - 151 = 1341 for DNS, 1492 - 129 = 1363 for ICMP and 1492 - 109 = 1383
        // for UDP.
        LANE_DNS -> RUDP_OVERHEAD_DNS
        LANE_ICMP -> RUDP_OVERHEAD_ICMP
        else -> RUDP_OVERHEAD
    }

    /** How long a lane stays off after [failures]: 10 min, 1 h, then doubling up to the 24 h cap. */
    fun rememberMs(failures: Int): Long = when {
        failures <= 0 -> 0L
        failures == 1 -> REMEMBER_SHORT_MS
        else -> {
            var ms = REMEMBER_FIRST_MS
            // Doubling starts at 1 h and stops once the cap is reached, so large counts cannot
            // overflow; four failures give 1 h doubled twice, which is 4 h.
            repeat(failures - 2) { if (ms < REMEMBER_MAX_MS) ms *= 2 }
            // Six failures give 32 h here, which is cut down to 24 h.
            minOf(ms, REMEMBER_MAX_MS)
        }
    }

    /**
     * Entries match the why codes by index, so entries 10 to 14 line up with WHY_WORST_UNSEEN
     * through WHY_NO_RESOURCES.
     */
    private val REASONS = arrayOf("", "manual", "remembered", "server", "bad-welcome",
        "no-bulk-received", "large-datagrams-lost-down", "up-lost", "unverified", "proof",
        "worst-case-size-unseen", "proof-timed-out", "proof-cut", "no-time", "no-resources")

    /**
     * 600,000 ms is the backoff for a single failure.
     */
    const val REMEMBER_SHORT_MS = 10 * 60_000L

    /**
     * Each lane's ceiling is this value minus that lane's overhead.
     */
    const val ASSUMED_PATH_MTU = 1492

    /**
     * The only remembered reason that counts as a single failure on its first occurrence, so it
     * gets the short 10 min backoff.
     */
    const val WHY_WORST_UNSEEN = 10

    /** Overhead of the UDP lane; DNS and ICMP lanes carry more. */
    const val RUDP_OVERHEAD = 109

    /**
     * This is 42 bytes more than the UDP lane.
     */
    private const val RUDP_OVERHEAD_DNS = 151

    /**
     * This is 20 bytes more than the UDP lane.
     */
    private const val RUDP_OVERHEAD_ICMP = 129

    /** Flag bit marking a no-time failure on [lane]. */
    fun noTimeBit(lane: Int) = 64 shl lane

    /** Flag bit asking for a retry on [lane]. */
    fun retryBit(lane: Int) = 0x8 shl lane

    /** Result of [applyMtu]: the MTU to apply, and whether a pinned value exceeds the lane's ceiling. */
    data class Mtu(val applied: Int, val warn: Boolean)

    /**
     * 86,400,000 ms is the most rememberMs returns.
     */
    const val REMEMBER_MAX_MS = 24 * 60 * 60_000L   // 10m -> 1h -> 2h -> ... -> 24h

    /**
     * 3,600,000 ms is the backoff for two failures and the base that is doubled after that.
     */
    const val REMEMBER_FIRST_MS = 60 * 60_000L
}
