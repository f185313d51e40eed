/*
 * Recovers a walk after a session loss only while its captured generation is still current, giving
 * PlanRecovery both the executor's loss handler and a replay, then finishing the walk.
 */
package app.walk

import kotlinx.coroutines.CoroutineScope
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.plan.PlanExecutor
import vn.lanriza.softether.plan.PlanRecovery
import vn.lanriza.softether.plan.PlanRun

class WalkRecovery(
    private val service: SoftEtherVpnService,
    private val generation: Int,
    private val recovery: PlanRecovery,
    private val run: PlanRun,
    private val executor: PlanExecutor,
    private val keepOpen: Boolean,
    private val sessionInfo: Map<String, Any?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only recover if no newer connect has started since this one.
        if (service.generation == generation) {
            // The first callback reports the loss with keepOpen and sessionInfo; the second
            // replays.
            val result = recovery.afterLoss({ executor.onSessionLost(keepOpen, sessionInfo) }, { executor.replay() })
            service.finishWalk(result, run, generation, publishRecommend = true)
        }
    }
}
