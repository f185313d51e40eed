/*
 * Decodes an untyped document of nested maps and lists into an AutoPlan. Decoding rejects
 * secret-named keys, over-deep nesting, out-of-range fields, duplicate or misordered stages, and a
 * deadline below the summed stage budgets. Each failure carries a reason and a path string that is
 * built up as parsing descends, such as stages[1].lane. A built plan answers freshness questions
 * from a caller-supplied clock and revision, and toMap writes it back in wire key order.
 */
package vn.lanriza.softether.plan

/**
 * A decoded, structurally valid plan document.
 * Freshness (issuedAtMs/expiresAtMs/directoryRev) is recorded but not checked
 * by decode.
 */
data class AutoPlan(
    val policyRevision: Long,
    val planId: String,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    val directoryRev: String,
    val minEngineBuild: Long,
    val deadlineMs: Long,
    val uncalibrated: Boolean,
    val stages: List<AutoStage>,
) {
    /**
     * Recomputed on every access; decode requires deadlineMs to be at least this sum.
     */
    val budgetTotalMs: Long get() = stages.sumOf { it.budgetMs }
    val tcpStages: List<AutoStage> get() = stages.filter { it.lane.isTcp }

    /** Valid from issuedAtMs, expired at expiresAtMs. */
    fun isExpiredAt(nowMs: Long, toleranceMs: Long = 0): Boolean =
        nowMs < issuedAtMs - toleranceMs || nowMs >= expiresAtMs + toleranceMs

    /** Stale = expired or built against another inventory directory revision. */
    fun isStaleAt(nowMs: Long, rev: String? = null, toleranceMs: Long = 0): Boolean =
        isExpiredAt(nowMs, toleranceMs) || (rev != null && rev != directoryRev)

    /**
     * A stale plan still runs its TCP stages, but the other stages are struck
     * from it.
     */
    fun stagesToRunAt(nowMs: Long, rev: String? = null, toleranceMs: Long = 0): List<AutoStage> =
        if (isStaleAt(nowMs, rev, toleranceMs)) tcpStages else stages

    /** Wire map in protocol key order. */
    fun toMap(): Map<String, Any?> =
        mutableMapOf<String, Any?>(
            "schemaVersion" to 1L,
            "policyRevision" to policyRevision,
            "planId" to planId,
            "issuedAtMs" to issuedAtMs,
            "expiresAtMs" to expiresAtMs,
            "directoryRev" to directoryRev,
            "minEngineBuild" to minEngineBuild,
            "deadlineMs" to deadlineMs,
        ).also {
            // Written only when true, so a false or missing flag serializes without the key;
            // insertion order places it between deadlineMs and stages.
            if (uncalibrated) it["uncalibrated"] = true
        }.also { m -> m["stages"] = stages.map(AutoStage::toMap) }

    companion object {
        const val VERSION = 1
        const val MAX_DEADLINE_MS = 86_400_000L
        const val LIFETIME_MS = 86_400_000L
        const val ACCEPT_TOLERANCE_MS = 60_000L
        const val MAX_DEPTH = 16

        /**
         * Fails on any secret-looking key (ASCII case fold). Returns the first
         * path nested deeper than MAX_DEPTH, or null.
         */
        private fun scanForSecrets(value: Any?, path: String, depth: Int): String? {
            var found: String? = null
            when (value) {
                is Map<*, *> -> {
                    // Decode starts the root at depth 1, so a container sixteen levels below the
                    // root has depth 17 and returns its own path without its children being
                    // scanned.
                    if (depth > MAX_DEPTH) return path
                    value.forEach { (k, v) ->
                        val child = path.joinPath("$k")
                        // Only String keys are checked, ASCII-folded and compared against the
                        // folded set, so "Token" or "PROXYPASS" fail; this check runs for every
                        // key even after a too-deep path was found.
                        if (k is String && lowerAscii(k) in SECRET_KEY_NAMES_LOWER) {
                            fail("secret_key", child)
                        }
                        val inner = scanForSecrets(v, child, depth + 1)
                        // Keeps only the first too-deep path in traversal order.
                        if (found == null) found = inner
                    }
                }
                is List<*> -> {
                    if (depth > MAX_DEPTH) return path
                    value.forEachIndexed { i, v ->
                        val child = "$path[$i]"
                        val inner = scanForSecrets(v, child, depth + 1)
                        if (found == null) found = inner
                    }
                }
                else -> {}
            }
            return found
        }

        /**
         * Fully validate a plan document into a canonical AutoPlan; any
         * violation fails with a reason and the offending path.
         */
        fun decode(value: Any?): AutoPlan {
            if (value !is Map<*, *>) fail("not_a_map", "")
            // Secret keys fail during the scan itself, while a too-deep path is reported only
            // after the whole tree has been walked.
            scanForSecrets(value, "", 1)?.let { fail("invalid", it) }
            val top = value
            if (Wire.INSTANCE.int_(top["schemaVersion"], 1, 1) == null)
                fail("unsupported_schema", "schemaVersion")
            // Wire.MAX_INT is 2^53 − 1, the largest integer a double holds exactly.
            val policyRevision = top.intOf("", "policyRevision", 1, Wire.MAX_INT)
            val planId = top.match("", "planId", Wire.INSTANCE::isUuid)
            val issuedAtMs = top.intOf("", "issuedAtMs", 1, Wire.MAX_INT)
            val expiresAtMs = top.intOf("", "expiresAtMs", 1, Wire.MAX_INT)
            // The lifetime must lie in (0, LIFETIME_MS]: issued at 1000, an expiry of 86_401_000
            // passes and 86_401_001 fails.
            if (expiresAtMs <= issuedAtMs || expiresAtMs - issuedAtMs > LIFETIME_MS)
                fail("invalid", "expiresAtMs")
            val directoryRev = top.match("", "directoryRev", Wire.INSTANCE::isRev)
            val minEngineBuild = top.intOf("", "minEngineBuild", 0, Wire.MAX_INT)
            val deadlineMs = top.intOf("", "deadlineMs", 1, MAX_DEADLINE_MS)
            // An absent flag means false, but a present non-Boolean value such as the string
            // "true" fails.
            if (top.containsKey("uncalibrated") && top["uncalibrated"] !is Boolean)
                fail("invalid", "uncalibrated")
            val uncalibrated = top["uncalibrated"] == true
            val stagesField = top.requireValue("", "stages")
            // An empty list, or more stages than lanes, is invalid.
            if (stagesField !is List<*> || stagesField.isEmpty() ||
                stagesField.size > AutoLane.entries.size
            ) fail("invalid", "stages")
            val stages = ArrayList<AutoStage>()
            stagesField.forEachIndexed { i, raw ->
                val stage = AutoStage.parse(raw, "stages[$i]")
                if (stages.any { it.stageId == stage.stageId })
                    fail("duplicate_stage", "stages[$i].stageId")
                // Lane ordinals must strictly increase, so each lane appears at most once and
                // stages stay in lane order; ordinals 0 then 2 pass, while 2 then 0 or 1 then 1
                // fail.
                if (stages.isNotEmpty() && stage.lane.ordinal <= stages.last().lane.ordinal)
                    fail("stage_order", "stages[$i].lane")
                stages += stage
            }
            val plan = AutoPlan(policyRevision, planId, issuedAtMs, expiresAtMs,
                directoryRev, minEngineBuild, deadlineMs, uncalibrated, stages.toList())
            // Stage budgets of 30_000 and 60_000 ms need a deadlineMs of at least 90_000.
            if (deadlineMs < plan.budgetTotalMs) fail("invalid", "deadlineMs")
            return plan
        }

        val SECRET_KEY_NAMES: Set<String> =
            setOf("token", "t", "password", "pass", "proxyPass", "secret")
        private val SECRET_KEY_NAMES_LOWER =
            SECRET_KEY_NAMES.mapTo(HashSet()) { lowerAscii(it) }

        private fun lowerAscii(s: String): String = buildString(s.length) {
            // Folds only A–Z, so non-ASCII letters keep their case.
            for (c in s) append(if (c.code in 65..90) (c.code + 32).toChar() else c)
        }
    }
}
