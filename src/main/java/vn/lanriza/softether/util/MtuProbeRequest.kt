/*
 * Builds an MTU probe request from loosely typed channel arguments, filling in defaults and
 * bounding the timeout; MtuProbeAnswer.run passes the result to the probe.
 */
package vn.lanriza.softether.util

/**
 * What an MTU probe is asked to do: the packet size, where to send it, over which
 * carrier, and how long to wait for an answer.
 */
internal data class MtuProbeRequest(
    val size: Int,
    /** [GATEWAY] unless the caller names a target. */
    val target: String,
    /** `auto` unless the caller names a carrier. */
    val carrier: String,
    val timeoutMs: Int,
) {
    internal companion object {
        const val GATEWAY = "gateway"
        const val DEFAULT_TIMEOUT_MS = 450
        val TIMEOUT_RANGE = 100..2000

        /**
         * Reads a request from channel arguments, or null without a numeric `size`. A blank or
         * missing target or carrier falls back to its default, and the timeout is clamped to
         * [TIMEOUT_RANGE].
         */
        fun fromArguments(arguments: Map<*, *>?): MtuProbeRequest? {
            // Any Number is accepted and truncated by toInt, so 1400.9 becomes 1400.
            val size = (arguments?.get("size") as? Number)?.toInt() ?: return null
            // A timeout of 50 becomes 100 and 5000 becomes 2000; a missing or non-numeric value
            // gives 450, which already lies in range.
            val timeout = ((arguments?.get("timeoutMs") as? Number)?.toInt() ?: DEFAULT_TIMEOUT_MS)
                .coerceIn(TIMEOUT_RANGE)
            return MtuProbeRequest(
                size = size,
                target = (arguments?.get("target") as? String)?.takeIf { it.isNotBlank() } ?: GATEWAY,
                carrier = (arguments?.get("carrier") as? String)?.takeIf { it.isNotBlank() } ?: "auto",
                timeoutMs = timeout,
            )
        }
    }
}
