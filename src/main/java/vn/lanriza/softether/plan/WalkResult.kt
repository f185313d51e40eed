package vn.lanriza.softether.plan

/**
 * What one walk attempt ended as.
 */
sealed interface WalkResult {
    /** The plan connected: the attempt that served it and what was wired. */
    data class Connected(val spec: AttemptSpec, val native: NativeEffective) : WalkResult

    /** The plan's session reached its end, with an optional error code. */
    data class Ended(val outcome: String, val errorCode: String?) : WalkResult

    /** The walk was superseded before it ended. */
    data object Superseded : WalkResult
}
