/*
 * Waits for a process to end, for at most ten seconds; true when it did.
 */
package compat

import java.util.concurrent.TimeUnit

object ProcessCompat {
    const val EXIT_WAIT_SECONDS = 10L

    fun awaitExit(process: Process): Boolean = process.waitFor(EXIT_WAIT_SECONDS, TimeUnit.SECONDS)
}
