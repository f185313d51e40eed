/*
 * Parses and serializes one plan stage. parse validates the id, lane, budget, profile and a target
 * list under the given path, then rejects repeated targets. toMap writes the fields back in wire
 * order, with the lane in its wire form. AutoPlan.decode calls parse once per stage entry.
 */
package vn.lanriza.softether.plan

/** One AutoPlan stage. */
data class AutoStage(
    val stageId: String,
    val lane: AutoLane,
    val budgetMs: Long,
    val profile: AutoStageProfile,
    val targets: List<AutoTarget>,
) {
    fun toMap(): Map<String, Any?> = mutableMapOf<String, Any?>(
        "stageId" to stageId,
        "lane" to lane.wire,
        "budgetMs" to budgetMs,
    ).also {
        it["profile"] = profile.toMap()
        it["targets"] = targets.map(AutoTarget::toMap)
    }

    companion object {
        const val MAX_BUDGET_MS = 3_600_000L
        const val MAX_TARGETS = 32

        internal fun parse(value: Any?, path: String): AutoStage {
            if (value !is Map<*, *>) fail("invalid", path)
            val top = value
            val stageId = top.match(path, "stageId", Wire.INSTANCE::isId)
            val lane = AutoLane.fromWire(top.requireValue(path, "lane"))
                ?: fail("invalid", path.joinPath("lane"))
            // The budget is bounded to 1..MAX_BUDGET_MS, which is one hour; AutoPlan.decode later
            // checks the summed budgets against its deadline.
            val budgetMs = top.intOf(path, "budgetMs", 1, MAX_BUDGET_MS)
            val profile = AutoStageProfile.parse(
                top.requireValue(path, "profile"), path.joinPath("profile")
            )
            val targetsPath = path.joinPath("targets")
            val targetsField = top.requireValue(path, "targets")
            // A stage needs between 1 and MAX_TARGETS entries; 33 targets fail at the targets path
            // itself, before any item is parsed.
            if (targetsField !is List<*> || targetsField.isEmpty() ||
                targetsField.size > MAX_TARGETS
            ) fail("invalid", targetsPath)
            val targets = ArrayList<AutoTarget>()
            targetsField.forEachIndexed { i, raw ->
                val itemPath = "$targetsPath[$i]"
                val target = AutoTarget.parse(raw, itemPath, lane)
                // A target repeating both serverId and dial is a duplicate.
                if (targets.any { o ->
                        o.serverId == target.serverId && o.dial == target.dial
                    }
                ) {
                    // Points at dial when one was given, otherwise at serverId; two targets with
                    // equal serverId and both dials null count as a repeat.
                    val at = itemPath.joinPath(if (target.dial == null) "serverId" else "dial")
                    fail("invalid", at)
                }
                targets += target
            }
            return AutoStage(stageId, lane, budgetMs, profile, targets.toList())
        }
    }
}
