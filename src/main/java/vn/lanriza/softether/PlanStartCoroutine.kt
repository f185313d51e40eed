/*
 * Runs a plan-driven connection attempt. It waits for the previous native session to be released,
 * then creates a plan-mode controller and registers it only while the attempt is still live. Next
 * it builds an executor and either recovers an owned session or walks the plan. After each setup
 * step it rechecks liveAttemptId and stops without reporting if a newer attempt has taken over.
 * Every path that completes reports its end through finishWalk.
 */
package vn.lanriza.softether

import app.diagnostics.ValueSupplier
import app.walk.ControllerAssigner
import app.walk.PlanErrorHandler
import app.walk.PlanLauncher
import app.walk.ReplayStep
import app.walk.StateHandler
import app.walk.TrafficHandler

import kotlinx.coroutines.CompletableDeferred

import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ServerEndpoint
import vn.lanriza.softether.plan.PlanExecutor
import vn.lanriza.softether.plan.PlanRecovery
import vn.lanriza.softether.plan.PlanRun
import vn.lanriza.softether.plan.WalkResult

/**
 * Plan-mode start: builds the controller and executor for [attemptId], then walks the plan
 * (or recovers after a lost own session) and hands the result to finishWalk.
 */
internal suspend fun startPlanCoroutine(
    host: CompletableDeferred<Boolean>?,
    service: SoftEtherVpnService,
    config: ConnectionConfig,
    attemptId: Int,
    run: PlanRun,
    candidates: ArrayList<ServerEndpoint>,
    ownSession: Boolean,
    recovery: PlanRecovery,
    strictServerCa: Boolean,
) {
    // A null host means there is nothing to wait for and counts as released; false means the
    // superseded session was not released in time.
    val freshUnderlying = host?.await() ?: true
    val controller = ConnectionController(
        service, config,
        StateHandler(service, attemptId, config, 0),
        PlanErrorHandler(service, attemptId, config, strictServerCa),
        TrafficHandler(service, attemptId, 0),
        attemptId,
    )
    controller.planMode = true
    val assigned = service.establishGuard.runIfLive(
        attemptId,
        ControllerAssigner(service, controller, 0),
    )
    // If a newer attempt has already replaced this one, the new controller is marked cancelled and
    // never used.
    if (!assigned) {
        controller.markCancelled()
        return
    }

    val executor = PlanExecutor(
        run,
        StartPlanRunner(service, config, candidates, controller, strictServerCa),
        { ValueSupplier(2)() as Long },
        { ValueSupplier(3)() as Long },
        ValueSupplier(4),
    )
    service.planExecutor = executor
    // Rechecked because the attempt can be superseded once the executor is published; the same
    // check follows each later setup step.
    if (service.generation != attemptId) return

    if (!freshUnderlying) {
        // The superseded native session was not released in time: end without walking.
        RtLog.e(
            "SoftEtherVpnService",
            "Plan ${run.plan.planId}: the superseded native session was not released" +
                " in 5000 ms",
        )
        val end = executor.endWithoutWalk("cleanup_pending", "internal")
        service.finishWalk(end, run, attemptId, false)
        return
    }

    controller.planPrepare(candidates, config.cdnEdgeIps)
    if (service.generation != attemptId) return
    controller.blockBeforeFirstDial()
    if (service.generation != attemptId) return
    controller.onPlanSessionLost = PlanLauncher(service, attemptId, recovery, run, executor)

    RtLog.d(
        "SoftEtherVpnService",
        "Plan ${run.plan.planId}: walking ${run.toRun.size} of ${run.plan.stages.size} stages" +
            if (run.stale) " (stale)" else "",
    )
    val end =
        if (ownSession) {
            executor.openOwnSessionGrace()
            recovery.afterLoss(
                { ReplayStep(3, executor)() as WalkResult },
                { ReplayStep(4, executor)() as WalkResult },
            )
        } else {
            executor.walk()
        }
    // Both paths hand their end result to finishWalk together with ownSession.
    service.finishWalk(end, run, attemptId, ownSession)
}
