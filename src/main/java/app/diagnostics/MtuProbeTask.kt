/*
 * Runs an MTU probe off the main thread: MtuProbeAnswer.run with the live session's probe, whose
 * answer (or the unsupported answer when no tunnel is up) goes to the callback.
 */
package app.diagnostics

import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.util.MtuProbeAnswer

class MtuProbeTask(val params: Map<*, *>?, val callback: (Map<String, Any?>?) -> Unit) : Runnable {
    override fun run() {
        callback(MtuProbeAnswer.run(params) { request ->
            SoftEtherVpnService.instance?.controller?.let { c ->
                c.attemptGuard.withHandle<String?>(null) { handle ->
                    c.client.nativeMtuProbe(handle, request.size, request.target, request.carrier, request.timeoutMs)
                }
            }
        })
    }
}
