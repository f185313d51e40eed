/*
 * Adapts a plain lambda to Runnable so it can be queued as a task.
 */
package vn.lanriza.softether

/** Runs [action] on the service's network thread. */
internal class OnNetworkThreadTask(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
