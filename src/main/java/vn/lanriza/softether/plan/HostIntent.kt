/*
 * Reads and writes the host intent pair. fromMap yields null instead of failing when the input is
 * malformed.
 */
package vn.lanriza.softether.plan

/**
 * The host intent `(hostEpoch, seq)` that is carried in plan maps.
 */
data class HostIntent(val hostEpoch: String, val seq: Long) {
    fun toMap(): Map<String, Any> = mutableMapOf("hostEpoch" to hostEpoch, "seq" to seq)

    companion object {
        // Returns null if the input is not a map, or if either field is missing or invalid.
        fun fromMap(o: Any?): HostIntent? {
            val m = o as? Map<*, *> ?: return null
            return HostIntent(
                Wire.INSTANCE.hostEpoch(m["hostEpoch"]) ?: return null,
                // Upper bound is 2^53 - 1.
                Wire.INSTANCE.int_(m["seq"], 0, Wire.MAX_INT) ?: return null,
            )
        }
    }
}
