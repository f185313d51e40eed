/*
 * Parses and writes back the client-side settings of one attempt as a string-keyed plan map. parse
 * range-checks each number and rejects a half setting that has only one connection.
 */
package vn.lanriza.softether.plan

/**
 * Client-side stage settings of one attempt, parsed from and written back to a plan map.
 */
data class AutoStageProfile(
    val count: Int,
    val half: Boolean,
    val udpAccel: Boolean,
    val qos: Boolean,
    val mtu: Int,
    val compression: Boolean,
    val intervalSec: Int,
) {
    /**
     * Int fields are widened to Long, so every number in the written map is a Long.
     */
    fun toMap(): Map<String, Any> = mutableMapOf(
        "count" to count.toLong(),
        "half" to half,
        "udpAccel" to udpAccel,
        "qos" to qos,
        "mtu" to mtu.toLong(),
        "compression" to compression,
        "intervalSec" to intervalSec.toLong(),
    )

    companion object {
        internal fun parse(o: Any?, path: String): AutoStageProfile {
            val m = o as? Map<*, *> ?: fail("invalid", path)
            // The accepted ranges are count 1..32, mtu 576..1500 and intervalSec 0..10; fail never
            // returns, so a bad field stops the parse at that field's path.
            val profile = AutoStageProfile(
                count = intOf(m, path, "count", 1, 32).toInt(),
                half = boolOf(m, path, "half"),
                udpAccel = boolOf(m, path, "udpAccel"),
                qos = boolOf(m, path, "qos"),
                mtu = intOf(m, path, "mtu", 576, 1500).toInt(),
                compression = boolOf(m, path, "compression"),
                intervalSec = intOf(m, path, "intervalSec", 0, 10).toInt(),
            )
            // Half mode needs at least two connections.
            if (profile.half && profile.count < 2) fail("invalid", joinPath(path, "half"))
            return profile
        }
    }
}
