/*
 * Drives one connection plan run to a connected session or a final outcome, reporting events and
 * journal entries to the host. walk goes through the plan's stages and dials each stage's attempts
 * through runWithBackoff, which wraps runAttempt. runAttempt reports each try and journals each
 * failure. Once a session exists, onSessionLost and replay go back into walk in recovery mode,
 * using stages recomputed from wall time and a fresh deadline. The methods share plain mutable
 * fields (grace start, currentSpec, waitedMs, noNetwork), and walk reads currentSpec and waitedMs
 * right after runWithBackoff sets them. Every step re-checks the host's current intent and returns
 * Superseded once it no longer matches.
 */
package vn.lanriza.softether.plan

import kotlinx.coroutines.delay
import vn.lanriza.softether.util.ReconnectRules

/**
 * Runs a frozen [PlanRun] through a [PlanAttemptRunner]: walks the plan's
 * stages, re-dials the own-session limit, journals failed attempts and
 * reports every outcome to the [PlanHost].
 *
 * Every mutation of executor state is guarded by a [PlanHost.isCurrent]
 * check of the run the executor captured: a superseded run emits no event
 * and writes no journal entry.
 */
class PlanExecutor(
    private val run: PlanRun,
    private val runner: PlanAttemptRunner,
    private val monoMs: () -> Long,
    private val wallMs: () -> Long,
    /** CPU info stamped into the session-end journal entry. */
    private val cpu: () -> Any? = { null },
    private val host: PlanHost = PlanHost,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    /** The run's start intent this walk started under. */
    val runIntent: HostIntent get() = run.intent

    // Per-executor counter behind nextLocalId, so attempt ids run "a1", "a2", … and are never
    // reused within this executor.
    private var idCounter = 0

    // Failed attempts journaled by this executor; capped at 16.
    private var journaledFailures = 0

    // Own-session-limit grace start (monotonic), opened when a logged-in
    // attempt fails or a session is lost.
    private var sessionGraceStartMs: Long? = null

    /** The attempt that produced the current live session, or null while disconnected. */
    private var connectedSpec: AttemptSpec? = null

    /** Monotonic moment the current live session last (re)connected. */
    private var connectedAtMs = 0L

    // Counts session losses that were not remote disconnects; each session-end journal entry
    // records the running total.
    private var reconnects = 0

    // Starts as run.stale and is overwritten by every walk; while true, every emitted event
    // carries "stale": true.
    private var stale = run.stale

    // True from the first session loss on, so retry-after-loss outcomes
    // end quietly.
    private var recovering = false

    // During recovery the plan_stale end is reported once; reset on connect.
    private var staleRetried = false

    // Set when the last attempt failed unanswered while the host had no
    // usable network.
    private var noNetwork = false

    // Time the current attempt spent sleeping in the own-session backoff.
    private var waitedMs = 0L

    // The spec currently in flight (the backoff re-dials with fresh attemptIds).
    private var currentSpec: AttemptSpec? = null

    // The established session, or null while disconnected.
    val connected: AttemptSpec? get() = connectedSpec

    /** The generation guard: false once the host superseded this run. */
    private fun isCurrent(): Boolean = host.isCurrent(run.intent)

    /** A plan-scoped event; the host drops it when the run was superseded. */
    private fun emitEvent(kind: String, vararg fields: Pair<String, Any?>) {
        // The map keeps insertion order, so planId, kind and protection come first and the
        // caller's fields after them.
        val intent = run.intent
        val map = linkedMapOf<String, Any?>("planId" to run.plan.planId)
        map["kind"] = kind
        map["protection"] = runner.protection()
        for ((k, v) in fields) map[k] = v
        if (stale) map["stale"] = true
        host.emit(intent, map)
    }

    /** The common fields of a journal entry for [spec]. */
    private fun journalBase(spec: AttemptSpec): LinkedHashMap<String, Any?> = linkedMapOf(
        "accountScope" to run.accountScope,
        "planId" to run.plan.planId,
        "intent" to run.intent.toMap(),
        "stageId" to spec.stage.stageId,
        "attemptId" to spec.attemptId,
        "observedAtMs" to wallMs(),
        "lane" to spec.lane.wire,
        "serverId" to spec.attempt.serverId,
        "requested" to spec.stage.profile.toMap(),
    )

    /**
     * Run one attempt and report it. Returns null when the run was
     * superseded or the attempt was cancelled.
     */
    private suspend fun runAttempt(spec: AttemptSpec): AttemptResult? {
        // Checked before the attemptStart event, so a superseded run never announces a dial.
        if (!isCurrent()) return null
        noNetwork = false
        emitEvent("attemptStart", *attemptFields(spec))
        val result = runner.run(spec)
        if (!isCurrent()) return null
        // A cancelled attempt ends silently: no attemptEnd event, no journal entry, and no change
        // to the grace window.
        if (result is AttemptResult.Failed && result.cancelled) return null
        // An unanswered failure with no usable network is reported as cancelled with no_network
        // and is never journaled. The noNetwork flag then makes runWithBackoff return at once, and
        // walk skips the per-server bookkeeping.
        if (result is AttemptResult.Failed && !result.answered && !runner.networkUsableNow()) {
            noNetwork = true
            if (result.loggedIn) sessionGraceStartMs = monoMs()
            emitEvent("attemptEnd", *attemptFields(spec), "outcome" to "cancelled", "errorCode" to NO_NETWORK)
            return result
        }
        val failed = when (result) {
            is AttemptResult.Connected -> {
                emitEvent("attemptEnd", *attemptFields(spec), "outcome" to "connected")
                return result
            }
            is AttemptResult.Failed -> result
        }
        // Order matters. Example: a sessions_limit failure while the grace is open is not
        // terminal, so an answered window end becomes "cancelled", and anything else becomes
        // "failed".
        val outcome = when {
            isTerminalNow(failed.errorCode) -> "terminal"
            failed.windowEnded && failed.answered -> "cancelled"
            else -> "failed"
        }
        val reportedCode = if (outcome == "cancelled") WINDOW_ENDED else failed.errorCode
        emitEvent("attemptEnd", *attemptFields(spec), "outcome" to outcome, "errorCode" to reportedCode)
        // Journals at most 16 failures per executor. It also skips sessions_limit failures while
        // the grace is open, so the backoff's repeated re-dials do not fill the journal.
        if (!withinSessionGraceNow(failed.errorCode) && journaledFailures < PlanHost.JOURNAL_FAILED_PER_RUN) {
            journaledFailures += 1
            val entry = journalBase(spec)
            val native = failed.native
            if (native != null) {
                // The effective profile is only recorded when the runner returned native details
                // for this failure.
                entry["effective"] = PlanEffective.of(spec.applied, spec.lane, native, null)
            }
            entry["errorCode"] = reportedCode
            host.journalAdd(entry)
        }
        // Runs after the journal check, so a logged-in failure opens the grace for later attempts
        // only. This attempt is still judged by the earlier grace state.
        if (failed.loggedIn) sessionGraceStartMs = monoMs()
        return failed
    }

    /**
     * Run one attempt and, while it fails cleaned up within the own-session
     * grace, re-dial the same server after 2 s, 3 s, then 5 s with a fresh
     * attemptId. Returns null when the run was superseded.
     */
    private suspend fun runWithBackoff(spec: AttemptSpec): AttemptResult? {
        // waitedMs is reset per backoff chain, so walk can subtract only this chain's sleeping
        // from the stage spend.
        waitedMs = 0L
        var current = spec
        var waitIndex = 0
        currentSpec = current
        var result = runAttempt(current)
        while (true) {
            val settled = result ?: return null
            if (settled !is AttemptResult.Failed || noNetwork) return settled
            // The chain only continues on a cleaned-up sessions_limit failure while the grace is
            // open. Any other failure, or a connect, goes straight back to the caller.
            if (!settled.cleanedUp || !withinSessionGraceNow(settled.errorCode)) return settled
            // The index is clamped to the last entry. Waits go 2000, 3000, 5000, 5000, … for
            // re-dials 1, 2, 3, 4.
            val waitMs = OWN_LIMIT_WAITS_MS[minOf(waitIndex, OWN_LIMIT_WAITS_MS.size - 1)]
            waitIndex += 1
            val sleptFromMs = monoMs()
            sleep(waitMs)
            // The time actually slept is measured on the monotonic clock rather than taken from
            // waitMs.
            waitedMs += monoMs() - sleptFromMs
            if (!isCurrent()) return null
            // Same stage, server and windows, only a new attemptId; currentSpec tracks it so the
            // caller records the id that finally connected.
            current = current.copy(attemptId = nextLocalId())
            currentSpec = current
            result = runAttempt(current)
        }
    }

    /**
     * Wait until the runner reports a usable network, bounded by the plan
     * deadline. False when the network stayed unusable or the run was
     * superseded.
     */
    private suspend fun awaitNetwork(): Boolean {
        val usable = runner.awaitUsableNetwork(run.plan.deadlineMs)
        return usable && isCurrent()
    }

    /**
     * Walk the plan's stages, skipping those not in [stages], those past the
     * deadline and those [PlanWalk.stageSkip] rules out. Terminal and cleanup
     * failures end the plan immediately; otherwise each stage's attempts run
     * within its [StageClock] budget and the next stage is tried.
     */
    suspend fun walk(
        stages: List<AutoStage> = run.toRun,
        stale: Boolean = run.stale,
        recovering: Boolean = false,
    ): WalkResult {
        this.stale = stale
        this.recovering = recovering
        // The deadline is measured from the start of each walk, so every recovery walk gets a full
        // deadlineMs again.
        val deadline = monoMs() + run.plan.deadlineMs
        var deadlineHit = false
        val planStages = run.plan.stages
        var serverBusySeen: String? = null
        var lastError: String? = null
        var stageIndex = 0
        for (stage in planStages) {
            stageIndex += 1
            if (!isCurrent()) return WalkResult.Superseded
            // stageIndex was already incremented, so this looks up the following stage; it is null
            // on the last stage.
            val nextStageId = planStages.getOrNull(stageIndex)?.stageId
            val skip = when {
                // A stage the caller excluded is reported as plan_stale. Once the deadline has
                // passed, every remaining stage is skipped with reason deadline.
                stage !in stages -> "plan_stale"
                monoMs() >= deadline -> "deadline".also { deadlineHit = true }
                else -> PlanWalk.stageSkip(stage.lane, stale, run.proxy, run.cdnLane, PlanWalk.SUPPORTED_LANES)
            }
            if (skip != null) {
                emitEvent("stageSkipped", "stageId" to stage.stageId, "lane" to stage.lane.wire, "reason" to skip)
                continue
            }
            val applied = AppliedProfile.of(stage.profile, stage.lane, run.proxy)
            val attempts = PlanWalk.stageAttempts(stage)
            val stageBudgets = StageClock(
                stage.budgetMs,
                monoMs(),
                attempts.map { it.serverId }.distinct(),
                deadline,
            )
            // Servers no later attempt of this stage may dial.
            val failedServers = linkedSetOf<String>()
            // Marks attempts already tried or dropped, so they no longer count as pending when the
            // stage budget is split.
            val settled = BooleanArray(attempts.size)
            for (nodeIndex in attempts.indices) {
                val node = attempts[nodeIndex]
                if (!isCurrent()) return WalkResult.Superseded
                // Servers in failedServers are skipped for the rest of this stage; the next stage
                // starts with an empty set.
                if (node.serverId in failedServers) continue
                val nowMs = monoMs()
                // An exhausted stage budget ends this stage, and stageAdvanced is still emitted.
                if (stageBudgets.remainingMs(nowMs) <= 0L) break
                // The servers with undecided attempts from this one onward. allowanceMs uses them
                // to share the remaining stage time.
                val pendingServers = attempts.indices.filter { pendingIndex ->
                    pendingIndex >= nodeIndex && !settled[pendingIndex] &&
                        attempts[pendingIndex].serverId !in failedServers
                }.map { attempts[it].serverId }.toSet()
                val serverBudget = stageBudgets.allowanceMs(node.serverId, nowMs, pendingServers)
                // Attempts left on this server, this one included.
                val sameServerLeft = attempts.indices.count { it >= nodeIndex && attempts[it].serverId == node.serverId }
                // Links on a oneLink lane keep 1500 ms between same-server retries; other lanes
                // keep 500 ms.
                val retryBackoffMs = if (stage.lane.oneLink) 1500L else 500L
                val attemptWindowMs =
                    PlanWalk.attemptWaitMs(serverBudget, sameServerLeft, retryBackoffMs)
                // An attempt with no window is marked settled without dialing, so it stops
                // counting as pending.
                if (attemptWindowMs <= 0L) {
                    settled[nodeIndex] = true
                    continue
                }
                val remainingMs = stageBudgets.remainingMs(nowMs)
                // The second window is capped by the stage's remaining time. Example: window 3000,
                // serverBudget 8000, remaining 6000 gives min(6000, max(3000, 7500)) = 6000.
                val attempt = AttemptSpec(
                    stage,
                    node,
                    applied,
                    nextLocalId(),
                    attemptWindowMs,
                    minOf(remainingMs, maxOf(attemptWindowMs, serverBudget - 500L)),
                    remainingMs,
                )
                // During recovery a dead network ends the plan before dialing, using the last
                // error seen.
                if (this.recovering && !runner.networkUsableNow()) {
                    return endPlan("exhausted", lastError ?: "server_unreachable")
                }
                val result = runWithBackoff(attempt) ?: return WalkResult.Superseded
                val current = currentSpec ?: attempt
                settled[nodeIndex] = true
                // Charges the server only for dialing time. Example: 17,500 − 10,000 elapsed minus
                // 5,000 slept in backoff spends 2,500 ms.
                stageBudgets.spend(node.serverId, monoMs() - nowMs - waitedMs)
                val failed = when (result) {
                    is AttemptResult.Connected -> {
                        // connectedSpec and connectedAtMs are the inputs for the later session-end
                        // journal entry and its stableMs.
                        connectedSpec = current
                        connectedAtMs = monoMs()
                        staleRetried = false
                        emitEvent("planEnded", "attemptId" to current.attemptId, "stageId" to stage.stageId, "outcome" to "connected")
                        return WalkResult.Connected(current, result.native)
                    }
                    is AttemptResult.Failed -> result
                }
                val withinGrace = withinSessionGraceNow(failed.errorCode)
                // Terminal errors and failures that were not cleaned up end the whole plan, not
                // just this stage.
                if (isTerminalNow(failed.errorCode)) return endPlan("terminal", failed.errorCode)
                if (!failed.cleanedUp) return endPlan("cleanup_pending", failed.errorCode)
                // A no-network failure leaves lastError unchanged. Outside recovery, the walk just
                // moves to the next attempt.
                if (noNetwork) {
                    if (this.recovering) return endPlan("exhausted", lastError ?: "server_unreachable")
                } else {
                    if (withinGrace) failedServers.add(node.serverId)
                    if (PlanWalk.isServerBusy(failed.errorCode)) {
                        // A busy server is skipped for the rest of the stage and
                        // its code is kept as the exhaustion reason.
                        failedServers.add(node.serverId)
                        serverBusySeen = failed.errorCode
                    }
                    // An answered window end is recorded as server_unreachable instead of
                    // window_ended.
                    lastError = if (failed.windowEnded && failed.answered) "server_unreachable" else failed.errorCode
                }
            }
            if (!isCurrent()) return WalkResult.Superseded
            emitEvent(
                "stageAdvanced",
                "stageId" to stage.stageId,
                "lane" to stage.lane.wire,
                "nextStageId" to nextStageId,
            )
        }
        // A busy-server code takes priority over the last error; server_unreachable is the
        // fallback when nothing failed with a code.
        val errorCode = serverBusySeen ?: lastError ?: "server_unreachable"
        // The checks run in order: a stale walk ends as plan_stale even if the deadline also
        // passed, and deadline ranks above exhausted.
        if (stale) return endPlan("plan_stale", errorCode)
        if (deadlineHit) return endPlan("deadline", errorCode)
        return endPlan("exhausted", errorCode)
    }

    /**
     * Recovery: wait for a usable network, then walk the stages that are
     * still runnable at the current wall time.
     */
    suspend fun replay(): WalkResult {
        // Set before waiting, so a deadline end here already follows endPlan's recovery rule.
        recovering = true
        if (!awaitNetwork()) {
            return if (isCurrent()) endPlan("deadline", "server_unreachable") else WalkResult.Superseded
        }
        val now = wallMs()
        val stages = run.plan.stagesToRunAt(now)
        // Stage selection and staleness are both decided from the same wall-clock reading.
        return walk(stages, run.plan.isStaleAt(now), true)
    }

    /**
     * The connected session dropped. [remoteDisconnect] ends the plan
     * immediately; otherwise the lost server gets one re-dial with a fresh
     * attemptId, then the still-runnable stages are walked again.
     */
    suspend fun onSessionLost(remoteDisconnect: Boolean, effective: Map<String, Any?>?): WalkResult {
        // Called while connectedSpec is still set; journalSessionEnd writes nothing once it is
        // null.
        journalSessionEnd(effective)
        val lost = connectedSpec
        connectedSpec = null
        if (!isCurrent()) return WalkResult.Superseded
        recovering = true
        if (remoteDisconnect) return endPlan("terminal", "remote_disconnect")
        reconnects += 1
        // Opening the grace at loss means a sessions_limit reply from a server still holding the
        // old session is re-dialed by the backoff instead of ending the plan as terminal.
        sessionGraceStartMs = monoMs()
        if (!awaitNetwork()) {
            return if (isCurrent()) endPlan("deadline", "server_unreachable") else WalkResult.Superseded
        }
        if (lost != null) {
            // Same stage, server and applied profile, with a new attemptId and all three windows
            // set to 30,000 ms.
            val retry = lost.copy(
                lost.stage,
                lost.attempt,
                lost.applied,
                nextLocalId(),
                RECOVERY_WINDOW_MS,
                RECOVERY_WINDOW_MS,
                RECOVERY_WINDOW_MS,
            )
            val result = runWithBackoff(retry) ?: return WalkResult.Superseded
            val current = currentSpec ?: retry
            val failed = when (result) {
                is AttemptResult.Connected -> {
                    connectedSpec = current
                    connectedAtMs = monoMs()
                    staleRetried = false
                    return WalkResult.Connected(current, result.native)
                }
                is AttemptResult.Failed -> result
            }
            if (isTerminalNow(failed.errorCode)) return endPlan("terminal", failed.errorCode)
            if (!failed.cleanedUp) return endPlan("cleanup_pending", failed.errorCode)
        }
        // A retry that failed without a usable network ends as exhausted instead of walking the
        // stages again.
        if (!runner.networkUsableNow()) return endPlan("exhausted", "server_unreachable")
        val now = wallMs()
        val stale = run.plan.isStaleAt(now)
        val stages = run.plan.stagesToRunAt(now)
        return walk(stages, stale, true)
    }

    /** Journal the end of the live session, if there is one and the run is still current. */
    fun journalSessionEnd(effective: Map<String, Any?>?) {
        val spec = connectedSpec ?: return
        if (!isCurrent()) return
        val entry = journalBase(spec)
        entry["effective"] = effective
        entry["cpu"] = cpu()
        // Clamped at zero; stableMs measures from the latest connect, not from the first one.
        entry["stableMs"] = maxOf(0L, monoMs() - connectedAtMs)
        // Reconnect counts are stored as Long, like the other numeric journal fields.
        entry["reconnects"] = reconnects.toLong()
        host.journalAdd(entry)
    }

    // Lets a caller finish the plan through the same supersession and recovery rules without
    // walking.
    fun endWithoutWalk(outcome: String, errorCode: String?): WalkResult =
        endPlan(outcome, errorCode)

    private fun endPlan(outcome: String, errorCode: String?): WalkResult {
        // A superseded run ends without emitting an event.
        if (!isCurrent()) return WalkResult.Superseded
        // During recovery, outcomes that retry after a loss end without a
        // planEnded event; plan_stale is still reported once.
        if (recovering && PlanWalk.retriesAfterLoss(outcome)) {
            // In recovery, retry-after-loss outcomes return quietly. Only the first plan_stale is
            // emitted, and staleRetried is cleared by the next connect.
            if (outcome != "plan_stale" || staleRetried) {
                return WalkResult.Ended(outcome, errorCode)
            }
            staleRetried = true
        }
        emitEvent("planEnded", "outcome" to outcome, "errorCode" to errorCode)
        return WalkResult.Ended(outcome, errorCode)
    }

    private fun nextLocalId(): String {
        idCounter += 1
        return "a${idCounter}"
    }

    /** True for `sessions_limit` while the own-session grace is open. */
    private fun withinSessionGraceNow(errorCode: String?): Boolean =
        errorCode == "sessions_limit" &&
            ReconnectRules.withinOwnSessionGrace(
                sessionGraceStartMs,
                monoMs(),
            )

    // sessions_limit is never terminal while the own-session grace, as judged by ReconnectRules,
    // is open.
    private fun isTerminalNow(errorCode: String?): Boolean =
        PlanWalk.isTerminal(errorCode) && !withinSessionGraceNow(errorCode)

    /** Open the own-session grace window now. */
    fun openOwnSessionGrace() {
        // Later sessions_limit failures get backoff re-dials instead of ending the plan as
        // terminal, until the grace expires.
        sessionGraceStartMs = monoMs()
    }

    // NO_NETWORK and WINDOW_ENDED are the reported error codes; RECOVERY_WINDOW_MS sizes the
    // single post-loss re-dial.
    companion object {
        /**
         * Reported only in attemptEnd events; such failures are never journaled.
         */
        const val NO_NETWORK = "no_network"
        const val RECOVERY_WINDOW_MS = 30_000L
        /**
         * Replaces the runner's code when an answered attempt ran out its window, both in the
         * event and in the journal entry.
         */
        const val WINDOW_ENDED = "window_ended"

        /** Own-session-limit backoff: the first re-dial waits 2 s, the second
         *  3 s, and all later ones 5 s. */
        val OWN_LIMIT_WAITS_MS = longArrayOf(2_000L, 3_000L, 5_000L)

        /** The event fields that identify an attempt. */
        private fun attemptFields(spec: AttemptSpec): Array<Pair<String, Any?>> = arrayOf(
            "stageId" to spec.stage.stageId,
            "attemptId" to spec.attemptId,
            "lane" to spec.lane.wire,
            "serverId" to spec.attempt.serverId,
            "port" to spec.attempt.port?.toLong(),
            "dial" to spec.attempt.target.dial,
        )
    }
}
