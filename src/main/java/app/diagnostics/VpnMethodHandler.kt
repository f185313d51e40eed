/*
 * Answers Flutter method-channel calls for a VPN host, choosing one of two command sets by the
 * variant number fixed at construction. Variant 0 drives the tunnel: it parses connect requests,
 * puts them through the system VPN consent check, stops sessions, and reports status, plans, logs,
 * capabilities and MTU probes. It parks pending requests and plans in the shared host state so
 * they outlive a consent dialog. Any other variant reports device facts (television form, device
 * info, network metering, link quality, battery and power saving) and opens the system VPN
 * settings. Each branch answers the result directly or hands it to a task run on an executor, and
 * unknown methods get notImplemented.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import app.context.NetworkSummarizer
import app.device.DeviceInfoBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.log.RtLink
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.plan.AndroidAutoCaps
import vn.lanriza.softether.plan.PlanHost
import vn.lanriza.softether.util.KillSwitchHold
import vn.lanriza.softether.util.MtuProbeRequest

/**
 * variant 0 selects tunnel control and any other value selects device facts; plugin supplies the
 * activity, isTelevision and the pendingRequest and pendingPlan fields.
 */
class VpnMethodHandler(
    val plugin: VpnPlugin,
    val variant: Int
) : MethodChannel.MethodCallHandler {
    /**
     * Both branches run inside with(plugin), so activity, the pending fields and isTelevision below
     * resolve against the shared host state.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (variant) {
            0 -> with(plugin) {
        when (call.method) {
            "isAvailable" -> result.success(true)
            "connect" -> {
                // A request the parser rejects with IllegalArgumentException is answered as
                // bad_request, and the return stops any marker change or connection attempt.
                val request = try {
                    ConfigParser.fromMap(call.arguments as Map<*, *>)
                } catch (e: IllegalArgumentException) {
                    result.error("bad_request", e.message, null)
                    return
                }
                // Runs before both connect paths, passing whether this request asks for a kill
                // switch.
                TunnelController.clearHeldMarker(clearing = false, keepForKillSwitch = request.killSwitch)

                // An auto plan is answered synchronously; an accepted run then
                // goes through the same consent gate as a manual connection.
                if (request.autoPlan != null) {
                    // The returned value goes to Dart before any consent prompt; a null run means
                    // there is nothing to start, so no consent is sought.
                    val (returned, run) = TunnelController.acceptAutoPlan(request, 60_000L)
                    result.success(returned)
                    if (run != null) {
                        // VpnService.prepare returns null when consent is already granted, so the
                        // run starts at once; otherwise it returns the intent for the consent
                        // activity.
                        val consent = VpnService.prepare(activity)
                        if (consent == null) {
                            TunnelController.connectPlan(request, run, alwaysOn = false)
                        } else {
                            // Request and run are parked in the shared state before the dialog
                            // opens, because nothing else holds them once this call returns.
                            pendingRequest = request
                            pendingPlan = run
                            try {
                                // 4701 is the request code the consent activity's result comes
                                // back under.
                                activity.startActivityForResult(consent, 4701)
                            } catch (e: android.content.ActivityNotFoundException) {
                                // Both parked fields are cleared so the failed request is not kept
                                // as pending, and the run is refused with a reason instead.
                                pendingRequest = null
                                pendingPlan = null
                                TunnelController.refuseRun(run, "This device has no VPN permission dialog")
                            }
                        }
                    }
                    // The return skips the manual path below, including its result.success(null),
                    // which would be a second reply to the same call.
                    return
                }

                // The manual path uses the same consent check but parks only the request, no plan.
                val consent = VpnService.prepare(activity)
                if (consent == null) {
                    TunnelController.connectLegacy(request, alwaysOn = false)
                } else {
                    pendingRequest = request
                    try {
                        activity.startActivityForResult(consent, 4701)
                    } catch (e: android.content.ActivityNotFoundException) {
                        // A missing dialog is reported through publishError rather than the
                        // result, which is still answered with null below.
                        pendingRequest = null
                        TunnelController.publishError(
                            "permission_denied",
                            "This device has no VPN permission dialog"
                        )
                    }
                }
                // The reply only confirms dispatch; whether the connection succeeds is reported
                // through TunnelController's published state.
                result.success(null)
            }
            "disconnect" -> {
                // Order matters: the marker is cleared, the plan host stops and yields its report,
                // then the session is flagged as stopped by the user before the service is told.
                TunnelController.clearHeldMarker(clearing = true, keepForKillSwitch = false)
                val stopReport = PlanHost.stop()
                // A manual disconnect ends the session deliberately.
                TunnelController.session?.userStopped = true
                // The saved request, the DISCONNECT intent and the disconnecting state only happen
                // when an app context exists; without one the stop report is still returned.
                TunnelController.appContext?.let { ctx ->
                    ctx.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE)
                        .edit().remove("request").apply()
                    // The stopIntentTaken extra goes with the DISCONNECT action to the VPN
                    // service.
                    ctx.startService(
                        Intent(ctx, SoftEtherVpnService::class.java)
                            .setAction("vn.lanriza.softether.DISCONNECT")
                            .putExtra("stopIntentTaken", true)
                    )
                    TunnelController.publishState("disconnecting", null, null)
                }
                // The caller gets the plan host's stop report, not a confirmation that the tunnel
                // is down.
                result.success(stopReport)
            }
            "currentStatus" -> result.success(TunnelController.lastStatus)
            "debugBreakTunnel" -> result.notImplemented()
            "autoIntent" -> {
                result.success(PlanHost.currentIntentMap())
            }
            "autoJournal" -> {
                result.success(PlanHost.journalRead(call.arguments))
            }
            "capabilities" -> {
                // The raw SDK level is reduced to a single flag for the caps map.
                val sdkOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                // The map is the base capabilities plus the autoPlanV1 flag, then an autoCapsV1
                // entry built with sdkOk, which is true from Android 10 (API 29) up.
                val caps = ChannelCapabilities.base + "autoPlanV1"
                result.success(
                    caps + mapOf("autoCapsV1" to AndroidAutoCaps.INSTANCE.map(102L, sdkOk))
                )
            }
            "readLogs" -> {
                // Off the main thread, on the host state's executor.
                val readLogs = TaskRunnable(call.arguments, plugin, result)
                // This branch does not answer the result itself; the TaskRunnable it was given does.
                VpnPlugin.executor.execute(readLogs)
            }
            "mtuProbe" -> {
                // A safe cast, so non-map arguments give null params and null mode, which falls to
                // notImplemented.
                val params = call.arguments as? Map<String, Any?>
                val mode = params?.get("mode")
                when (mode) {
                    "renegotiate" -> {
                        // Renegotiation is answered synchronously on the calling thread.
                        result.success(SoftEtherVpnService.sizeRenegotiate())
                    }
                    "tunnel" -> {
                        // For example {"mode": "tunnel"} with no size makes fromArguments return
                        // null, so the call ends as bad_request "size required".
                        if (MtuProbeRequest.fromArguments(params) == null) {
                            result.error("bad_request", "size required", null)
                            return
                        }
                        // Off the main thread, on the tunnel controller's executor.
                        val task = MtuProbeTask(params) { probe -> result.success(probe) }
                        // The probe runs on TunnelController's executor and its callback answers
                        // the result from there.
                        TunnelController.executor.execute(task)
                    }
                    else -> result.notImplemented()
                }
            }
            "clearKillSwitchHold" -> {
                // Guarded by what the service reports as held.
                TunnelController.appContext?.let { ctx ->
                    val serviceHeld = SoftEtherVpnService.instance?.blockHeld() == true
                    // serviceHeld is false when no service instance exists; the marker is cleared
                    // only when KillSwitchHold allows it for that value, otherwise the choice is
                    // just logged.
                    if (!KillSwitchHold.clearsMarkerOnSettingOff(serviceHeld)) {
                        RtLog.d(
                            "RaldaTiaVpn",
                            "clearKillSwitchHold: a block is held now; the app's disconnect lifts it"
                        )
                    } else {
                        try {
                            // A failure to clear is logged, not sent to Dart.
                            SoftEtherVpnService.heldMarker(ctx).clear()
                        } catch (e: Exception) {
                            RtLog.w(
                                "RaldaTiaVpn", "could not clear the held marker", e
                            )
                        }
                    }
                }
                // Always answers null, whether the marker was cleared, kept, or no context
                // existed.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
            else -> with(plugin) {
        when (call.method) {
            "isTelevision" -> result.success(isTelevision())
            "deviceInfo" -> {
                // Any exception while building device info becomes an unavailable error with no
                // details.
                try {
                    result.success(
                        DeviceInfoBuilder.build(
                            activity.noBackupFilesDir,
                            isTelevision(),
                            activity.resources.configuration.smallestScreenWidthDp
                        )
                    )
                } catch (e: Exception) {
                    result.error("unavailable", "Device info unavailable", null)
                }
            }
            "networkMetered" -> {
                // Every candidate is summarized in this method and every call is
                // guarded, so a failure answers with the version alone.
                val map = runCatching {
                    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as android.net.ConnectivityManager
                    @Suppress("DEPRECATION")
                    val activeId = cm.activeNetwork
                    @Suppress("DEPRECATION")
                    val all = cm.allNetworks.toList()
                    // Networks whose capabilities cannot be read are dropped rather than reported
                    // with guessed flags.
                    val candidates = all.mapNotNull { net ->
                        val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                        // Roaming is null below API 28 because NET_CAPABILITY_NOT_ROAMING is not
                        // available there; isActive is false everywhere when no network is active.
                        NetworkCandidate(
                            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN),
                            caps.hasCapability(
                                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
                            ),
                            caps.hasCapability(
                                android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
                            ),
                            caps.hasCapability(
                                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
                            ),
                            if (Build.VERSION.SDK_INT >= 28)
                                !caps.hasCapability(
                                    android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
                                ) else null,
                            caps.hasTransport(
                                android.net.NetworkCapabilities.TRANSPORT_WIFI
                            ),
                            caps.hasTransport(
                                android.net.NetworkCapabilities.TRANSPORT_CELLULAR
                            ),
                            caps.hasTransport(
                                android.net.NetworkCapabilities.TRANSPORT_ETHERNET
                            ),
                            net == activeId
                        )
                    }
                    // An unreadable status means "no opinion".
                    val saver = runCatching {
                        // Data Saver counts as on only for ENABLED; whitelisted and disabled give
                        // false, and an exception gives null.
                        cm.restrictBackgroundStatus ==
                            android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                    }.getOrNull()
                    NetworkSummarizer.toMap(
                        NetworkSummarizer.summarize(candidates),
                        saver
                    )
                }.getOrElse {
                    mapOf("version" to 1L)
                }
                result.success(map)
            }
            "linkQuality" -> {
                // A null reading and an exception both answer null.
                val s = try { RtLink.read(activity)?.toMap() } catch (e: Exception) { null }
                result.success(s)
            }
            "devicePower" -> {
                // Device power facts only: the map reports what was read, and the
                // caps say which fields are supported.
                val tv = isTelevision()
                // A null receiver returns the sticky battery broadcast without registering
                // anything; a RuntimeException leaves battery null.
                val battery = try {
                    activity.registerReceiver(null, android.content.IntentFilter(
                        android.content.Intent.ACTION_BATTERY_CHANGED))
                } catch (e: RuntimeException) { null }
                val powerSave = try {
                    (activity.getSystemService(Context.POWER_SERVICE)
                        as? android.os.PowerManager)?.isPowerSaveMode
                } catch (e: RuntimeException) { null }
                // Missing extras default to -1, which the checks below treat as unknown.
                val level = battery?.getIntExtra(
                    android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = battery?.getIntExtra(
                    android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
                val plugged = battery?.getIntExtra(
                    android.os.BatteryManager.EXTRA_PLUGGED, -1) ?: -1
                val status = battery?.getIntExtra(
                    android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
                // present is null both when there is no battery broadcast and when it lacks
                // EXTRA_PRESENT.
                val present: Boolean? = battery?.let {
                    if (it.hasExtra(android.os.BatteryManager.EXTRA_PRESENT))
                        it.getBooleanExtra(android.os.BatteryManager.EXTRA_PRESENT, true)
                    else null
                }
                val caps = mapOf(
                    "battery" to true,
                    "onMains" to true,
                    "powerProfile" to true
                )
                val map = mutableMapOf<String, Any>(
                    "version" to 1
                )
                // Absent fields stay absent rather than 0 — "0" would read as a
                // real, flat reading the host was never given.
                val batteryPresent = if (tv) false else present
                if (batteryPresent != null) map["batteryPresent"] = batteryPresent
                // Level and scale make the percentage: level 45 and scale 50 give 90; an unknown
                // level or a scale of 0 leaves batteryLevel absent.
                if (batteryPresent != false && level >= 0 && scale > 0) {
                    val pct = Math.round(level.toDouble() * 100.0 / scale).toInt()
                    // A result outside 0..100 is dropped rather than clamped.
                    if (pct in 0..100) map["batteryLevel"] = pct
                }
                // Precedence: television is on mains; plugged above 0 means on mains, 0 means on
                // battery; an unknown plug state falls back to charging or full status; anything
                // else leaves onMains absent.
                if (tv) map["onMains"] = true
                else if (plugged > 0) map["onMains"] = true
                else if (plugged == 0) map["onMains"] = false
                else if (status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == android.os.BatteryManager.BATTERY_STATUS_FULL)
                    map["onMains"] = true
                if (powerSave != null) {
                    map["powerProfile"] = if (powerSave) "powerSaver" else "balanced"
                    map["powerProfileSource"] = "powerSaveMode"
                }
                // caps always lists all three fields as true, even when a reading was missing.
                map["caps"] = caps
                result.success(map)
            }
            "openVpnSettings" -> {
                // Opens the system VPN panel; nothing there is toggled programmatically.
                try {
                    activity.startActivity(
                        Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
                    )
                    result.success(null)
                } catch (e: android.content.ActivityNotFoundException) {
                    // Only a missing settings activity becomes unsupported; the result is answered
                    // once on either path.
                    result.error("unsupported", "No VPN settings screen on this device", null)
                }
            }
            else -> result.notImplemented()
        }
    }
        }
    }
}
