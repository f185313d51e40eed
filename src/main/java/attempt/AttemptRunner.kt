/*
 * The attempt types ConnectionAttempt's asyncAttempt works with: a runner that makes one attempt
 * and keeps a count of them, and the result a thrown attempt turns into.
 */
package attempt

/** Makes one attempt; counter() gives the runner's attempt count. */
interface AttemptRunner {
    suspend fun attempt(first: Boolean): AttemptResult
    fun counter(): AttemptCounter
}

fun interface AttemptCounter {
    fun count(): Int
}

/** The outcome of one attempt. */
open class AttemptResult

/** An attempt that threw, with the runner's count at the moment of failure. */
class AttemptFailure(val cause: Throwable, val count: Int) : AttemptResult()
