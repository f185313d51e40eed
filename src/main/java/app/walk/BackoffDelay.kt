/*
 * Waits on the service's shared backoffWait for delayMs, returning await's result.
 */
package app.walk

import vn.lanriza.softether.SoftEtherVpnService

class BackoffDelay(private val service: SoftEtherVpnService) {
    suspend operator fun invoke(delayMs: Long): Any? {
        return service.backoffWait.await(delayMs)
    }
}
