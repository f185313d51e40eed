/*
 * Runs one deferred call chosen by kind, casting the untyped receiver and returning the call's
 * result.
 */
package app.walk

import vn.lanriza.softether.plan.PlanExecutor

// Kinds 0 to 4 act on a PlanExecutor; any other kind runs a SuspendAction.
class ReplayStep(private val kind: Int, private val receiver: Any) {
    suspend operator fun invoke(): Any? {
        return when (kind) {
            0 -> (receiver as PlanExecutor).replay()
            1 -> (receiver as PlanExecutor).replay()
            2 -> (receiver as PlanExecutor).replay()
            // Kind 3 alone walks with resume; a receiver of the wrong type throws
            // ClassCastException.
            3 -> (receiver as PlanExecutor).walk(recovering = true)
            4 -> (receiver as PlanExecutor).replay()
            else -> (receiver as suspend () -> Any?)()
        }
    }
}
