/*
 * Finishes the VPN permission flow and, at start, asks for notification permission. The pending
 * request and plan are held on the attached VpnPlugin between the prompt and its result. When the
 * result arrives they are taken, cleared and then acted on.
 */
package net.raldatia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import app.diagnostics.EngineRequest;
import app.diagnostics.TunnelController;
import app.diagnostics.VpnPlugin;

import vn.lanriza.softether.plan.PlanRun;

/**
 * Handles the result of the VPN permission prompt: clears the pending request and
 * either connects or reports the denial. Other request codes are forwarded.
 *
 * POST_NOTIFICATIONS is requested up front.
 */
public final class MainActivity extends FlutterActivity {
    public VpnPlugin vpnPlugin;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        VpnPlugin state = vpnPlugin;
        // With no plugin attached, or for any other request code, the result goes to the
        // superclass unchanged and the pending fields are left as they are.
        if (state == null || requestCode != 4701) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        EngineRequest request = state.pendingRequest;
        PlanRun run = state.pendingPlan;
        // Both pending fields are cleared before acting, whatever the outcome. A repeated result
        // therefore finds nulls and takes the error-publishing branch.
        state.pendingRequest = null;
        state.pendingPlan = null;
        // Connecting needs both RESULT_OK and a pending request. A granted result with no request
        // falls through to the denial branches. With a plan present the plan path is used, else
        // the legacy one, and false is passed in both.
        if (resultCode == Activity.RESULT_OK && request != null) {
            if (run != null) {
                TunnelController.INSTANCE.connectPlan(request, run, false);
            } else {
                TunnelController.INSTANCE.connectLegacy(request, false);
            }
        } else if (run != null) {
            TunnelController.refuseRun(run, "VPN permission was not granted");
        } else {
            TunnelController.publishError("permission_denied", "VPN permission was not granted");
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        vpnPlugin = new VpnPlugin(this, flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 33 and higher the inner SDK test is false, so the value comes from
        // checkPermission for this process's pid and uid. Any result other than 0 leads to the
        // request. Below API 33 nothing is requested.
        if (Build.VERSION.SDK_INT >= 33 && (Build.VERSION.SDK_INT < 33
                && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")
                ? getSystemService(android.app.NotificationManager.class).areNotificationsEnabled() ? 0 : -1
                : checkPermission("android.permission.POST_NOTIFICATIONS", android.os.Process.myPid(),
                android.os.Process.myUid())) != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4702);
        }
    }
}
