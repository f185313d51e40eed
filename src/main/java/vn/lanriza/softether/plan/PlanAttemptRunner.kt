package vn.lanriza.softether.plan

/** Runs one plan attempt as a suspending call, plus checks on the network. */
interface PlanAttemptRunner {
    suspend fun run(spec: AttemptSpec): AttemptResult

    /** Whether the host has a usable network right now; always true by default. */
    fun networkUsableNow(): Boolean = true

    /** Waits up to [timeoutMs] for a usable network; true at once by default. */
    suspend fun awaitUsableNetwork(timeoutMs: Long): Boolean = true

    /** The protection label stamped into every plan event. */
    fun protection(): String
}
