/*
 * Carries out each plan attempt. It records which server is being tried, resolves the attempt's
 * run and endpoint from the candidates, then hands the connection to the controller with the
 * attempt's answer, node and stage time windows and an error mapper. The executor also uses it to
 * learn whether a usable network exists, to wait for one, and to get the protection setting. It
 * reads all of these from the service's state.
 */
package vn.lanriza.softether

import app.walk.PlanErrorMapper

import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.model.ConnectionConfig
import vn.lanriza.softether.model.ServerEndpoint
import vn.lanriza.softether.plan.AttemptResult
import vn.lanriza.softether.plan.AttemptSpec
import vn.lanriza.softether.plan.PlanAttemptRunner
import vn.lanriza.softether.plan.PlanConfig

/** Attempt runner the plan executor uses for each startPlan attempt. */
internal class StartPlanRunner(
    private val service: SoftEtherVpnService,
    private val config: ConnectionConfig,
    private val candidates: ArrayList<ServerEndpoint>,
    private val controller: ConnectionController,
    private val strictServerCa: Boolean,
) : PlanAttemptRunner {
    override suspend fun run(spec: AttemptSpec): AttemptResult {
        SoftEtherVpnService.currentServerId = spec.attempt.serverId
        // Cleared so that a failure recorded by an earlier attempt is not charged to this one.
        service.lastAttemptFailure = null
        // A null result means no endpoint could be resolved, so the attempt fails as
        // server_unreachable without dialing.
        val (run, endpoint) = PlanConfig.forAttempt(config, spec, candidates.map { it.dial })
            ?: return AttemptResult.Failed("server_unreachable")
        return controller.runPlanAttempt(
            run,
            endpoint,
            spec.answerWindowMs,
            spec.nodeWindowMs,
            spec.stageWindowMs,
            PlanErrorMapper(strictServerCa),
        )
    }

    override fun networkUsableNow(): Boolean = service.underlyingNetworks.usable()

    override suspend fun awaitUsableNetwork(timeoutMs: Long) =
        service.underlyingNetworks.await(timeoutMs)

    override fun protection(): String = service.planProtection(config.disconnectKillSwitch)
}
