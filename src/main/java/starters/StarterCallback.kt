package starters

import android.content.Context
import android.util.Base64
import app.diagnostics.EngineRequest
import app.diagnostics.TunnelController
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import storage.RequestStore
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.plan.PlanHost

/**
 * The VPN service's hooks; kind selects the behaviour. 2 is the always-on starter and 3 the
 * held-block reconnect: both start the saved request and return false when there is none or it
 * yields nothing to start. 4 is the notification's stop: the app's side of a disconnect.
 */
class StarterCallback(val kind: Int) : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean {
        // The context is refreshed on every call, while the listeners register once.
        TunnelController.attach(context)
        when (kind) {
            2, 3 -> {
                val request = lastRequest(context) ?: return false
                return if (kind == 2) {
                    TunnelController.start(request, "always-on start", true)
                } else {
                    TunnelController.start(request, "held reconnect", false)
                }
            }
            else -> {
                // As the channel's disconnect, without the DISCONNECT intent: the service is
                // already stopping.
                TunnelController.clearHeldMarker(clearing = true, keepForKillSwitch = false)
                PlanHost.stop()
                TunnelController.session?.userStopped = true
                context.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE)
                    .edit().remove("request").apply()
                TunnelController.publishState("disconnecting", null, null)
                return true
            }
        }
    }

    /** The saved request, or null when there is none or it can't be read. */
    private fun lastRequest(context: Context): EngineRequest? {
        try {
            val string = context.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE)
                .getString("request", null) ?: return null
            // Stored value is the 12-byte GCM IV followed by the ciphertext
            val bytes = Base64.decode(string, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, RequestStore.loadKey(), GCMParameterSpec(128, bytes, 0, 12))
            // A tampered or wrong-key value throws here and counts as no saved request.
            val json = String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
            return RequestStore.parseRequest(JSONObject(json))
        } catch (e: Exception) {
            RtLog.w("RaldaTiaVpn", "could not read the last request", e)
            return null
        }
    }
}
