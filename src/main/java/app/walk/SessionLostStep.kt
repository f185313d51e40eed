/*
 * Forwards a lost session, with its keep-open flag and session info, to the PlanExecutor and
 * returns its result.
 */
package app.walk

import vn.lanriza.softether.plan.PlanExecutor

class SessionLostStep(
    private val executor: PlanExecutor,
    private val keepOpen: Boolean,
    private val sessionInfo: Map<String, Any?>?,
) {
    suspend operator fun invoke(): Any? {
        return executor.onSessionLost(keepOpen, sessionInfo)
    }
}
