package vn.lanriza.softether.plan

/**
 * Outcome of one connection attempt.
 */
sealed interface AttemptResult {
    /** The attempt connected; [native] is what the engine reported. */
    data class Connected(val native: NativeEffective) : AttemptResult

    /**
     * The attempt failed with [errorCode].
     */
    data class Failed(
        val errorCode: String,
        val answered: Boolean = false,
        val windowEnded: Boolean = false,
        val cleanedUp: Boolean = true,
        /** Whatever the engine reported before failing, if anything. */
        val native: NativeEffective? = null,
        val loggedIn: Boolean = false,
        val cancelled: Boolean = false,
    ) : AttemptResult
}
