/*
 * Routes Flutter method-channel calls to VPN actions. Each handler instance serves one of two call
 * sets, chosen by its channel number. Control calls work through the shared VpnStateManager, which
 * holds the session, app context and published state. The host bridge supplies the current
 * activity and keeps a pending config while consent is asked. Every branch answers the result
 * exactly once.
 */
package app.vpn

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.google.android.gms.internal.play_billing.t0_2
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import vn.lanriza.softether.SoftEtherVpnService

/**
 * Method-channel dispatcher.
 *
 * [channel] 0 serves the VPN control calls; any other value serves the VPN settings and device queries.
 */
internal class VpnMethodHandler(
    private val host: VpnChannelBridge,
    private val channel: Int,
) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: Result) {
        // The settings branch returns before the control calls are checked, so a handler never
        // serves both sets.
        if (channel != 0) {
            when (call.method) {
                "openVpnSettings" -> try {
                    host.activity.startActivity(Intent("android.settings.VPN_SETTINGS"))
                    result.success(null)
                } catch (_: ActivityNotFoundException) {
                    result.error("unsupported", "No VPN settings screen on this device", null)
                }
                "isTelevision" -> {
                    val activity = host.activity
                    // The as? cast yields null for any other service type, so the mode check is
                    // false and only the leanback feature decides.
                    val manager = activity.getSystemService("uimode") as? UiModeManager
                    // 4 is the television UI mode type.
                    result.success(
                        manager?.currentModeType == 4 ||
                            activity.packageManager.hasSystemFeature("android.software.leanback"),
                    )
                }
                else -> result.notImplemented()
            }
            return
        }
        when (call.method) {
            "connect" -> {
                val config = try {
                    // An IllegalArgumentException while reading the arguments is reported as
                    // bad_request and ends the call before any consent check.
                    t0_2.y(call.arguments as Map<*, *>)
                } catch (e: IllegalArgumentException) {
                    result.error("bad_request", e.message, null)
                    return
                }
                // VpnService.prepare returns null once the consent dialog was granted before.
                val consent = VpnService.prepare(host.activity)
                if (consent == null) {
                    // Consent was granted earlier, so the connect starts at once with no stashed
                    // config.
                    VpnStateManager.connect(config)
                } else {
                    // Stash the config; finish the connect on the ActivityResult.
                    host.config = config
                    try {
                        @Suppress("DEPRECATION")
                        host.activity.startActivityForResult(consent, 4701)
                    } catch (_: android.content.ActivityNotFoundException) {
                        // The stashed config is cleared again because no dialog opened, so none is
                        // left pending.
                        host.config = null
                        VpnStateManager.publishError(
                            "permission_denied",
                            "This device has no VPN permission dialog",
                        )
                    }
                }
                // Success is sent whether the connect started, waits for consent, or failed to
                // show the dialog; VpnStateManager carries the real outcome.
                result.success(null)
            }
            "disconnect" -> {
                // Flag the running session as cancelled before stopping the service.
                VpnStateManager.session?.userStopped = true
                // If appContext is null, no preference is removed, no stop intent is sent and no
                // state is published, yet the call still reports success.
                VpnStateManager.appContext?.run {
                    // The saved last request is dropped after a user disconnect.
                    getSharedPreferences("rt_last_request", Context.MODE_PRIVATE).edit().remove("request").apply()
                    startService(Intent(this, SoftEtherVpnService::class.java).setAction("vn.lanriza.softether.DISCONNECT"))
                    VpnStateManager.publishState("disconnecting", null, null)
                }
                result.success(null)
            }
            "currentStatus" -> result.success(VpnStateManager.stateSnapshot)
            "isAvailable" -> result.success(true)
            "capabilities" -> result.success(TUNING_KEYS)
            "debugBreakTunnel" -> result.notImplemented()
            else -> result.notImplemented()
        }
    }
}
