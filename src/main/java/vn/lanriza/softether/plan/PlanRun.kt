/*
 * Carries one accepted plan with its intent and options; a stale run walks only TCP stages.
 */
package vn.lanriza.softether.plan

data class PlanRun(
    val plan: AutoPlan,
    val intent: HostIntent,
    val stale: Boolean,
    val proxy: Boolean,
    val cdnLane: Boolean,
    val accountScope: String?,
) {
    val toRun: List<AutoStage> get() = if (stale) plan.tcpStages else plan.stages
}
