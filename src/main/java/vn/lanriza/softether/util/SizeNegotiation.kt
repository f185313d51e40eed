/*
 * Works out tunnel sizes for a session from the negotiation state, the carrier overhead and facts
 * remembered about each server. Stateless helpers turn a state code and an asked size into a
 * session size, read seed sizes from request maps and build status replies. FragMemory and
 * ServerMemory keep per-server and per-network facts under SHA-256 hex keys in a pluggable Store,
 * which defaults to synchronized in-memory maps. offLanesAsked joins them: gateRules picks which
 * fragmentation flags to check, then RudpBulk.Memory is asked lane by lane.
 */
package vn.lanriza.softether.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.security.MessageDigest

object SizeNegotiation {

    const val STATE_OFF = 0
    const val STATE_NOT_ASKED = 1
    const val STATE_LEGACY = 2
    const val STATE_REFUSED = 3
    const val STATE_NEGOTIATED = 4

    const val MODE_AUTO = 1
    const val MODE_MANUAL = 2

    const val TUN_MIN = 576
    const val TUN_MAX = 1500

    /**
     * True only for the three states where the peer gave some reply; OFF and NOT_ASKED give false.
     */
    fun answered(state: Int): Boolean =
        state == STATE_NEGOTIATED || state == STATE_REFUSED || state == STATE_LEGACY

    /**
     * A size comes back only for a negotiated session whose asked size is within 576..1500. For
     * example, 1400 gives 1400, while 1600 or any other state gives null.
     */
    fun sessionTun(state: Int, tunAsked: Int): Int? =
        if (state == STATE_NEGOTIATED && tunAsked in TUN_MIN..TUN_MAX) tunAsked else null

    fun manualTun(requested: Int): Int = TunnelMtu.clamp(requested)

    /**
     * A non-number or a value outside 1200..1500 becomes 0, which stands for no seed. toInt
     * truncates, so 1300.7 gives 1300, and 1100 gives 0.
     */
    fun seed(raw: Any?): Int {
        val v = (raw as? Number)?.toInt() ?: return 0
        return if (v in 1200..TUN_MAX) v else 0
    }

    /**
     * Every bulk state except REFUSED counts, including OFF and NOT_ASKED.
     */
    fun bulkProofIsEvidence(bulkState: Int): Boolean = bulkState != STATE_REFUSED

    fun tunAuto(carrier: String, outerOver1492: Boolean, aloneSeed: Boolean = false, accelSeedOverridden: Boolean = false): Int {
        val overhead = when (carrier) {
            "accel" -> 93
            "bulk-udp" -> 79
            "bulk-dns" -> 121
            else -> return TUN_MAX
        }
        // The cap drops to 1454 only when the outer path is not above 1492 and either there is no
        // accel seed override or aloneSeed is set. For example, "bulk-dns" with aloneSeed and no
        // large outer path gives 1454 - 121 - 20 = 1313. An unknown carrier has already returned
        // 1500, whatever the flags.
        val cap = if (!outerOver1492 && (!accelSeedOverridden || aloneSeed)) 1454 else TUN_MAX
        val securelinkCost = if (aloneSeed) 20 else 0
        return cap - overhead - securelinkCost
    }

    /**
     * Each carrier gets its own bit, so results can be ORed into one mask; an unknown carrier
     * gives 0 and adds nothing.
     */
    fun fragBit(carrier: String): Int = when (carrier) {
        "accel" -> 4
        "bulk-udp" -> 8
        "bulk-dns" -> 16
        "bulk-icmp" -> 32
        else -> 0
    }

    /**
     * Adds bit `1 shl lane` to [fragGate] for every lane (0..2) that [memory] reports as blocked
     * under the gate rules; lanes whose no-time or retry bit is already set are skipped.
     */
    fun offLanesAsked(
        memory: RudpBulk.Memory,
        network: String,
        server: String,
        now: Long,
        fragGate: Int,
        serverNegotiates: () -> Boolean?,
    ): Int {
        // fragTrusted is always true here, so the rules are [true], [false], or [true, false] when
        // serverNegotiates returns null.
        val rules = ServerMemory.gateRules(true, serverNegotiates())
        var mask = fragGate
        for (lane in 0 until 3) {
            // A lane whose no-time or retry bit is already in the incoming gate is left as it is,
            // even if memory would report it blocked.
            if ((fragGate and (RudpBulk.noTimeBit(lane) or RudpBulk.retryBit(lane))) != 0) continue
            for (fragOk in rules) {
                if (memory.blocked(network, lane, server, now, fragOk)) { mask = mask or (1 shl lane); break }
                // With both rules, fragOk true is checked first. If the lane is not blocked under
                // it but has an entry for it, the false rule is never tried for that lane.
                if (fragOk && memory.hasEntry(network, lane, server, fragOk)) break
            }
        }
        return mask
    }

    /**
     * Null or empty input gives null. A parse that throws IllegalArgumentException, or yields
     * anything but a map, also gives null; other exceptions propagate.
     */
    fun statusMap(json: String?): Map<String, Any?>? {
        if (json.isNullOrEmpty()) return null
        return try {
            val parser = JSONTokener(json)
            @Suppress("UNCHECKED_CAST")
            plain(parser.nextValue()) as? Map<String, Any?>
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    /** org.json values as plain maps, lists and scalars; JSON null becomes null. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Phase 0 is the only success. Phases 1 and 2 have fixed reasons, and every other value,
     * negatives included, falls to the last reason.
     */
    fun renegotiateAnswer(phase: Int): Map<String, Any?> = when (phase) {
        0 -> mapOf("outcome" to "ok", "outerDf" to false)
        1 -> mapOf("outcome" to "unsupported", "reason" to "not connected")
        2 -> mapOf("outcome" to "unsupported", "reason" to "the session is not negotiated")
        else -> mapOf("outcome" to "unsupported", "reason" to "no carrier with two-way contact yet")
    }

    /**
     * A zero field means no seed. auto is neither filled by fromRequest nor written by toMap.
     */
    data class Seeds(
        val udpUp: Int = 0,
        val udpDown: Int = 0,
        val rudpUp: Int = 0,
        val rudpDown: Int = 0,
        val auto: Boolean = false,
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "udp" to mapOf("up" to udpUp, "down" to udpDown),
            "rudp" to mapOf("up" to rudpUp, "down" to rudpDown),
        )

        companion object {
            // A non-map request gives null. A map without "udp" or "rudp" still yields Seeds, with
            // that direction's fields at 0.
            fun fromRequest(v: Any?): Seeds? {
                @Suppress("UNCHECKED_CAST")
                val m = v as? Map<String, Any?> ?: return null
                @Suppress("UNCHECKED_CAST")
                val udp = m["udp"] as? Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val rudp = m["rudp"] as? Map<String, Any?>
                return Seeds(
                    udpUp = seed(udp?.get("up")),
                    udpDown = seed(udp?.get("down")),
                    rudpUp = seed(rudp?.get("up")),
                    rudpDown = seed(rudp?.get("down")),
                )
            }
        }
    }

    data class FragState(val welcome: Int, val untrusted: Int, val trusted: Int, val carrier: Int = 0) {
        companion object {
            /**
             * Only indexes 2 to 5 are read, and a null or short array gives 0 for each missing
             * slot. For example, intArrayOf(0, 0, 7) gives welcome 7 and the rest 0.
             */
            fun of(v: IntArray?): FragState = FragState(
                welcome = v?.getOrNull(2) ?: 0,
                untrusted = v?.getOrNull(3) ?: 0,
                trusted = v?.getOrNull(4) ?: 0,
                carrier = v?.getOrNull(5) ?: 0,
            )
        }
    }

    class FragMemory(
        private val store: Store = MapStore(),
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {

        // Returns 0 when the server name is empty, nothing is stored, the mask is 0, the network
        // is "unknown", or the pair was marked untrusted within the last 24 hours.
        fun bet(server: String, network: String): Int {
            if (server.isEmpty()) return 0
            val carriers = store.mask(serverKey(server)) ?: return 0
            if (carriers == 0 || network == "unknown") return 0
            if (untrustedNow(server, network)) return 0
            return carriers
        }

        /**
         * Replaces the [carrier] bits of the server's stored mask with those of [welcome];
         * [localClean] resets the mask to 0, and a zero [carrier] leaves it unchanged.
         */
        fun record(server: String, welcome: Int, carrier: Int, localClean: Boolean) {
            if (server.isEmpty()) return
            val key = serverKey(server)
            // A null merge result means a zero carrier, so nothing is written.
            val next = merge(store.mask(key) ?: 0, welcome, carrier, localClean) ?: return
            // The store is written only when the value actually changes.
            if (store.mask(key) != next) store.putMask(key, next)
        }

        fun trusted(server: String, network: String) {
            if (server.isEmpty() || network == "unknown") return
            val key = networkKey(network, server)
            // Clearing the mark makes bet return the stored mask again for this network at once.
            if (store.untrustedAt(key) != null) store.removeUntrusted(key)
        }

        fun untrusted(server: String, network: String) {
            if (server.isEmpty() || network == "unknown") return
            // The time is overwritten, so each report restarts the 24-hour window.
            store.putUntrustedAt(networkKey(network, server), clock())
        }

        private fun untrustedNow(server: String, network: String): Boolean {
            val at = store.untrustedAt(networkKey(network, server)) ?: return false
            val age = clock() - at
            // A negative age from a clock set back counts as not untrusted, and the mark lapses at
            // exactly UNTRUSTED_MS.
            return age in 0 until UNTRUSTED_MS
        }

        interface Store {
            fun mask(key: String): Int?
            fun putMask(key: String, carriers: Int)
            fun untrustedAt(key: String): Long?
            fun putUntrustedAt(key: String, at: Long)
            fun removeUntrusted(key: String)
        }

        private class MapStore : Store {
            private val masks = HashMap<String, Int>()
            private val untrustedTimes = HashMap<String, Long>()

            @Synchronized override fun mask(key: String): Int? = masks[key]
            @Synchronized override fun putMask(key: String, carriers: Int) { masks[key] = carriers }
            @Synchronized override fun untrustedAt(key: String): Long? = untrustedTimes[key]
            @Synchronized override fun putUntrustedAt(key: String, at: Long) { untrustedTimes[key] = at }
            @Synchronized override fun removeUntrusted(key: String) { untrustedTimes.remove(key) }
        }

        companion object {

            fun merge(prev: Int, welcome: Int, carrier: Int, localClean: Boolean): Int? {
                if (localClean) return 0
                if (carrier == 0) return null
                // Only bits set in carrier change. For example, prev 12 (accel and bulk-udp) with
                // carrier 8 and welcome 0 gives 4.
                return (prev and carrier.inv()) or (welcome and carrier)
            }

            const val UNTRUSTED_MS = 24L * 60 * 60 * 1000

            /**
             * Keys are hex digests of prefixed strings, so the raw server and network names are
             * not themselves the store keys.
             */
            fun serverKey(server: String): String = sha256Hex("rt-frag-server|$server")
            fun networkKey(network: String, server: String): String =
                sha256Hex("rt-frag-untrusted|$network|$server")

            private fun sha256Hex(s: String): String {
                val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
                return digest.joinToString("") { "%02x".format(it) }
            }
        }
    }

    class ServerMemory(private val store: Store = MapStore()) {

        fun negotiates(server: String): Boolean? = store[key(server)]

        fun record(server: String, negotiates: Boolean) {
            // Writes happen only when the answer changes or is first learned.
            if (store[key(server)] != negotiates) store.put(key(server), negotiates)
        }

        interface Store {
            operator fun get(key: String): Boolean?
            fun put(key: String, negotiates: Boolean)
        }

        private class MapStore : Store {
            private val entries = HashMap<String, Boolean>()
            @Synchronized override fun get(key: String): Boolean? = entries[key]
            @Synchronized override fun put(key: String, negotiates: Boolean) { entries[key] = negotiates }
        }

        companion object {
            fun key(server: String): String {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("rt-size-server|$server".toByteArray(Charsets.UTF_8))
                return digest.joinToString("") { "%02x".format(it) }
            }

            /**
             * Without fragment trust only false is tried. A known accel answer pins the single
             * rule, and an unknown one tries true before false.
             */
            fun gateRules(fragTrusted: Boolean, accelOk: Boolean?): List<Boolean> = when {
                !fragTrusted -> listOf(false)
                accelOk == true -> listOf(true)
                accelOk == false -> listOf(false)
                else -> listOf(true, false)
            }
        }
    }
}
