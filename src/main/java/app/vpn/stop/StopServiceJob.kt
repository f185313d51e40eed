/*
 * Disconnects the controller on the IO dispatcher, then stops the service only if its lastStartId
 * still equals startId.
 */
package app.vpn.stop

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.controller.ConnectionController

suspend fun stopServiceJob(service: SoftEtherVpnService, startId: Int, controller: ConnectionController) {
    // Suspends until disconnect returns, so the startId check below also sees start requests made
    // during the disconnect.
    withContext(Dispatchers.IO) {
        controller.disconnect()
    }
    // Only stop if no newer start request arrived meanwhile
    if (service.lastStartId == startId) {
        service.stopSelf()
    } else {
        Log.d(
            "SoftEtherVpnService",
            "A newer connect started while stopping; the service stays",
        )
    }
}
