/*
 * Suspends a stuck-attempt watch between interruptions without blocking its thread.
 */
package app.connection.jobs

import kotlinx.coroutines.delay

/**
 * Waits the given time between two interruptions of a stuck attempt.
 */
internal suspend fun interruptDelay(delayMs: Long) {
    delay(delayMs)
}
