/*
 * Groups a stage with its attempt, applied profile, attempt id and timing windows; lane is read
 * from the stage on each access.
 */
package vn.lanriza.softether.plan

/**
 * One attempt derived from an AutoPlan stage.
 */
data class AttemptSpec(
    val stage: AutoStage,
    val attempt: PlanAttempt,
    val applied: AppliedProfile,
    val attemptId: String,
    val answerWindowMs: Long,
    val nodeWindowMs: Long,
    /** Stage timer budget; defaults to nodeWindowMs. */
    val stageWindowMs: Long = nodeWindowMs,
) {
    val lane: AutoLane get() = stage.lane
}
