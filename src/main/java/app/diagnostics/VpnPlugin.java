/*
 * Connects Flutter platform channels to the Android VPN side of the app. The constructor attaches
 * the tunnel controller to the activity and points the service's notification at MainActivity. It
 * then registers VpnMethodHandler on "net.raldatia/vpn" (mode 0) and on
 * "net.raldatia/system" (mode 1), and a stream handler for the "net.raldatia/vpn/status"
 * event channel. handler is bound to the main looper, so work done elsewhere, such as diagnostics
 * in TaskRunnable, reports back on the UI thread. pendingPlan and pendingRequest are mutable, not set
 * here.
 */
package app.diagnostics;

import android.app.UiModeManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import net.raldatia.app.MainActivity;
import app.diagnostics.TunnelController;
import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.plan.PlanRun;

public final class VpnPlugin {
    public final MainActivity activity;
    public final Handler handler;
    public PlanRun pendingPlan;
    /**
     * Static, so one daemon "diag-logs" thread serves every instance and runs submitted tasks one
     * at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(0));
    public EngineRequest pendingRequest;

    public VpnPlugin(MainActivity activity, BinaryMessenger binaryMessenger) {
        // Both arguments are checked before any field is set or any channel is registered.
        Intrinsics.checkNotNull(activity, "activity");
        Intrinsics.checkNotNull(binaryMessenger, "messenger");
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        TunnelController.attach(activity);
        SoftEtherVpnService.Companion.setNotificationTargetActivity(MainActivity.class);
        new MethodChannel(binaryMessenger, "net.raldatia/vpn").setMethodCallHandler(new VpnMethodHandler(this, 0));
        // status event channel: messenger, channel name and codec
        EventChannel statusChannel = new EventChannel(binaryMessenger, "net.raldatia/vpn/status");
        // The listening Dart side gets every status map, posted on the main looper; cancelling
        // clears the listener.
        EventChannel.StreamHandler eventBuffer = new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                TunnelController.INSTANCE.setListener(status -> handler.post(() -> events.success(status)));
            }

            @Override
            public void onCancel(Object arguments) {
                TunnelController.INSTANCE.setListener(null);
            }
        };
        // incoming stream handler bound to the status channel, with no active sink yet
        statusChannel.setStreamHandler(eventBuffer);
        new MethodChannel(binaryMessenger, "net.raldatia/system").setMethodCallHandler(new VpnMethodHandler(this, 1));
    }

    public final boolean isTelevision() {
        UiModeManager uiModeManager;
        Object systemService = this.activity.getSystemService("uimode");
        if (systemService instanceof UiModeManager) {
            uiModeManager = (UiModeManager) systemService;
        } else {
            uiModeManager = null;
        }
        // Mode type 4 is UI_MODE_TYPE_TELEVISION; if the uimode service is missing or of another
        // type, only the leanback feature check decides.
        if ((uiModeManager != null && uiModeManager.getCurrentModeType() == 4) || this.activity.getPackageManager().hasSystemFeature("android.software.leanback")) {
            return true;
        }
        return false;
    }
}
