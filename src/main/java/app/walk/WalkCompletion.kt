/*
 * After a loss, lets PlanRecovery run the executor's replay and passes its result to the service
 * to close the walk.
 */
package app.walk

import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.plan.PlanExecutor
import vn.lanriza.softether.plan.PlanRecovery
import vn.lanriza.softether.plan.PlanRun

class WalkCompletion(
    private val service: SoftEtherVpnService,
    private val recovery: PlanRecovery,
    private val run: PlanRun,
    private val generation: Int,
    private val executor: PlanExecutor,
) {
    suspend operator fun invoke() {
        // Both callbacks given to afterLoss are the same replay() call.
        val result = recovery.afterLoss({ executor.replay() }, { executor.replay() })
        service.finishWalk(result, run, generation, publishRecommend = true)
    }
}
