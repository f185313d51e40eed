/*
 * Runs a retried start step whose waits, sleeping and post-success reset all come from injected
 * functions, so the caller controls timing; the loop ends when the predicate rejects the latest
 * value.
 */
package vn.lanriza.softether.util

/**
 * Bounded retry loop: each attempt is gated by `retryWhile` (the false edge
 * short-circuits before the sleep), and `reset` runs only when `onSuccess` returns
 * true for the final value. The sleep and post-success reset go through injected
 * providers.
 */
internal class SystemStartRetry(
	/** Returns the next inter-attempt wait in ms. */
	private val nextWaitMs: () -> Long,
	private val reset: () -> Unit = {},
	private val sleep: suspend (Long) -> Unit,
) {
	/** Run `attempt` until `retryWhile` is false; reset if `onSuccess` accepts the final value. */
	suspend fun <R> run(
		initial: R,
		attempt: suspend (Int) -> R,
		onSuccess: (R) -> Boolean = { true },
		retryWhile: (R) -> Boolean,
	): R {
		var value = initial
		var attemptNo = 0
		// If retryWhile already rejects initial, there is no sleep and no attempt, and initial is
		// returned unchanged; attempt numbers start at 1.
		while (retryWhile(value)) {
			// The wait comes before each attempt, so even the first retry is delayed by
			// nextWaitMs.
			sleep(nextWaitMs())
			attemptNo += 1
			value = attempt(attemptNo)
		}
		if (onSuccess(value)) {
			reset()
		}
		return value
	}
}
