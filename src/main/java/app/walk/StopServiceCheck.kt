/*
 * Tears down the tunnel on the IO dispatcher, then stops the service only if no newer connect has
 * started.
 */
package app.walk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.controller.ConnectionController
import vn.lanriza.softether.log.RtLog

class StopServiceCheck(
    private val service: SoftEtherVpnService,
    private val generation: Int,
    private val controller: ConnectionController,
) {
    suspend operator fun invoke() {
        // withContext suspends until the teardown job finishes, so the generation check below sees
        // any connect started during it.
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, DestroyAndReleaseTunJob(null, service, controller) as suspend CoroutineScope.() -> Unit)
        if (service.generation == generation) {
            service.stopSelf()
        } else {
            RtLog.d("SoftEtherVpnService", "A newer connect started while stopping; the service stays")
        }
    }
}
