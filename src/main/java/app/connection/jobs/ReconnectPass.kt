/*
 * Wraps reconnect so the retry budget is supplied on each call, not fixed when the object is
 * built.
 */
package app.connection.jobs

import vn.lanriza.softether.controller.ConnectionController

/**
 * Runs the controller's reconnect with the given budget and returns its result.
 */
internal class ReconnectPass(private val controller: ConnectionController) {
    suspend operator fun invoke(retryBudget: Int) = controller.reconnect(retryBudget)
}
