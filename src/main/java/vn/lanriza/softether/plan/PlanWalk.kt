/*
 * Decodes a native status array into NativeEffective. It needs at least 11 slots with slot 0 equal
 * to 1; otherwise the result is null.
 */
package vn.lanriza.softether.plan

/**
 * 0 reads as false and 1 as true; any other value is null.
 */
fun boolAt(slots: LongArray, i: Int): Boolean? = when (slots[i]) {
    0L -> false; 1L -> true; else -> null
}

/**
 * A negative slot reads as null.
 */
fun intAt(slots: LongArray, i: Int): Int? =
    if (slots[i] < 0L) null else slots[i].toInt()

fun nativeEffectiveOf(
    slots: LongArray?, udpActive: Boolean?, udpAccelDown: Boolean = false,
): NativeEffective? =
    if (slots == null || slots.size < 11 || slots[0] != 1L) null
    else NativeEffective(
        intAt(slots, 1), boolAt(slots, 2),
        boolAt(slots, 3), boolAt(slots, 4),
        intAt(slots, 5), intAt(slots, 6),
        boolAt(slots, 7), boolAt(slots, 8),
        intAt(slots, 9),
        udpActive,
        udpAccelDown,
    )

/** The walk's rules: which stages run, how attempts are cut and which endings retry. */
object PlanWalk {
    /** Lanes this host can dial; RESTRICTED_ICMP has no dial config here. */
    val SUPPORTED_LANES: Set<AutoLane> = AutoLane.entries.toSet() - AutoLane.RESTRICTED_ICMP

    /** Codes that end the whole plan: no other stage can do better. */
    private val TERMINAL_CODES = setOf("auth_failed", "access_denied", "sessions_limit", "remote_disconnect")

    /** Endings that are walked again after a loss, once the backoff has passed. */
    private val RETRY_AFTER_LOSS = setOf("plan_stale", "deadline", "exhausted")

    /** Why [lane]'s stage is skipped, or null when it runs. */
    fun stageSkip(lane: AutoLane, stale: Boolean, proxy: Boolean, cdnLane: Boolean, supported: Set<AutoLane>): String? = when {
        lane !in supported -> "unsupported"
        stale && !lane.isTcp -> "plan_stale"
        // Only the TCP lanes go through a proxy.
        proxy && !lane.isTcp -> "proxy"
        lane == AutoLane.CDN_WSS && !cdnLane -> "no_cdn_lane"
        else -> null
    }

    /** Every target in order, one attempt per port on port lanes, else one without a port. */
    fun stageAttempts(stage: AutoStage): List<PlanAttempt> = stage.targets.flatMap { target ->
        if (stage.lane.usesPorts && target.ports.isNotEmpty()) target.ports.map { PlanAttempt(target, it) }
        else listOf(PlanAttempt(target, null))
    }

    /**
     * The answer window of one attempt: the server's budget shared among its [sameServerLeft]
     * attempts, less the [backoffMs] pause before each later one. 0 or less skips the attempt.
     */
    fun attemptWaitMs(budgetMs: Long, sameServerLeft: Int, backoffMs: Long): Long {
        val left = maxOf(1, sameServerLeft)
        return (budgetMs - backoffMs * (left - 1)) / left
    }

    fun isServerBusy(code: String?): Boolean = code == "server_busy"

    fun isTerminal(code: String?): Boolean = code in TERMINAL_CODES

    fun retriesAfterLoss(outcome: String): Boolean = outcome in RETRY_AFTER_LOSS

    /**
     * When an open attempt is cut: at the answer window until the server answered, then at the
     * node window, or at the stage window once the limit was relaxed.
     */
    fun cutLimitMs(answered: Boolean, relaxed: Boolean, answerWindowMs: Long, nodeWindowMs: Long, stageWindowMs: Long): Long = when {
        relaxed -> maxOf(nodeWindowMs, stageWindowMs)
        answered -> nodeWindowMs
        else -> answerWindowMs
    }
}
