/*
 * Turns a native MTU probe reply into the map sent back over the channel. run reads the request
 * through MtuProbeRequest.fromArguments, calls the supplied probe, decodes its record with
 * parseNative and converts the result with toChannelMap. A null reply, a thrown failure or an
 * unreadable record all become an `unsupported` answer, so run yields null only when the arguments
 * hold no request.
 */
package vn.lanriza.softether.util

/**
 * The answer of an MTU probe, and the channel map it becomes.
 *
 * The native side answers with one tab-separated record:
 *
 *     outcome \t carrier \t outerDf \t reason?
 *
 * where `outerDf` reads `1` when set and an empty field stands for no value.
 */
internal data class MtuProbeAnswer(
    val outcome: String,
    val carrier: String? = null,
    val outerDf: Boolean = false,
    val reason: String? = null,
) {
    /**
     * outcome and outerDf are always present, while a null carrier or reason leaves its key out
     * instead of mapping it to null; unsupported("x") gives {outcome=unsupported, outerDf=false,
     * reason=x}.
     */
    fun toChannelMap(): Map<String, Any?> = buildMap {
        put("outcome", outcome)
        put("outerDf", outerDf)
        carrier?.let { put("carrier", it) }
        reason?.let { put("reason", it) }
    }

    companion object {
        /**
         * parseNative rejects any record whose first field is outside this set.
         */
        private val OUTCOMES = setOf("ok", "too_big_local", "too_big_path", "unsupported")

        /**
         * Runs [probe] for the request held in [arguments] and returns the answer as a channel map,
         * or null when [arguments] hold no readable request.
         */
        fun run(arguments: Map<*, *>?, probe: (MtuProbeRequest) -> String?): Map<String, Any?>? {
            val request = MtuProbeRequest.fromArguments(arguments)
                ?: return null
            val answer = try {
                // A null reply from the probe is reported as the tunnel not being up.
                probe(request)?.let(::parseNative) ?: unsupported("the tunnel is not up")
            } catch (failure: Throwable) {
                // A failing probe answers `unsupported` instead of throwing.
                unsupported("mtuProbe failed: ${failure::class.java.simpleName}")
            }
            return answer.toChannelMap()
        }

        /**
         * Decode the native record. A record without a known outcome or with too few fields
         * degrades to `unsupported` with a reason rather than throwing.
         */
        fun parseNative(raw: String?): MtuProbeAnswer {
            // With limit 4, any further tabs stay inside the reason field. For example,
            // "ok\twifi\t1" splits into three fields: outcome ok, carrier wifi, outerDf true and
            // no reason.
            val fields = raw?.split('\t', limit = 4)
            if (fields == null || fields.size < 3 || fields[0] !in OUTCOMES) {
                return unsupported("mtuProbe: unreadable answer from the core")
            }
            return MtuProbeAnswer(
                outcome = fields[0],
                carrier = fields[1].takeIf { it.isNotEmpty() },
                outerDf = fields[2] == "1",
                reason = fields.getOrNull(3)?.takeIf { it.isNotEmpty() },
            )
        }

        fun unsupported(reason: String) = MtuProbeAnswer("unsupported", reason = reason)
    }
}
