// Drives the app in Robolectric as the start does (FlutterSide): MainActivity with its channels,
// the services it starts, the main looper on real time; replies and status events are kept.
package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.raldatia.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import vpnserver.ServerSettings;
import vpnserver.VpnServer;

public class AppHarness {
    public final FlutterSide side = new FlutterSide();
    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private long last = System.currentTimeMillis();

    /** A reply: the success value, or an error's code and message, or notImplemented. */
    public static final class Reply {
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;
    }

    @SuppressWarnings("unchecked")
    public AppHarness() {
        security.AndroidKeyStoreStandIn.install();
        // Log lines timed as in the start, so the logcat stand-in gives them in threadtime form.
        java.time.format.DateTimeFormatter time = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z").withZone(java.time.ZoneOffset.UTC);
        org.robolectric.shadows.ShadowLog.setTimeSupplier(() -> time.format(java.time.Instant.now()));
        dart.toDart = (channel, envelope) -> {
            if (FlutterSide.STATUS.equals(channel) && envelope instanceof List && ((List<?>) envelope).size() == 1) {
                events.add((Map<String, Object>) ((List<?>) envelope).get(0));
            }
        };
        call(FlutterSide.STATUS, "listen", null);
    }

    /** Lets the app run for ms: the main looper follows real time, started services run. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private void step() {
        try {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            side.runServices(app);
            Thread.sleep(5);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method on a channel and waits (up to 20 s) for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        AtomicReference<Reply> out = new AtomicReference<>();
        dart.handleMessageFromDart(channel, new MethodCall(method, arguments), envelope -> {
            Reply r = new Reply();
            List<?> e = (List<?>) envelope;
            if (e == null) {
                r.notImplemented = true;
            } else if (e.size() == 1) {
                r.value = e.get(0);
            } else {
                r.code = (String) e.get(0);
                r.message = (String) e.get(1);
            }
            out.set(r);
        });
        long end = System.currentTimeMillis() + 20_000;
        while (out.get() == null && System.currentTimeMillis() < end) step();
        if (out.get() == null) throw new AssertionError("no reply to " + method);
        return out.get();
    }

    /** A connect request for the server stand-in at port, user test (legacy, no transport set). */
    public static Map<String, Object> request(int port, String password) {
        Map<String, Object> m = new java.util.HashMap<>();
        m.put("primaryHost", "127.0.0.1");
        m.put("primaryPort", port);
        m.put("fallbackHost", "127.0.0.1");
        m.put("fallbackPort", port);
        m.put("hub", "VPN");
        m.put("username", "test");
        m.put("password", password);
        return m;
    }

    /** The VPN server stand-in at port (0: any free one), hub VPN, user test with this password. */
    public static VpnServer server(int port, String password, int leaseSeconds) {
        return VpnServer.Companion.start(new ServerSettings(port, "VPN", Map.of("test", password), "10.211.0.10",
                "10.211.0.50", "10.211.0.1", "255.255.255.0", "10.211.0.1", "", leaseSeconds, 1500, 4));
    }

    /** The user's answer to the VPN consent dialog. */
    public void consent(boolean granted) {
        try {
            side.consent(activity, granted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the system does to the VPN service: "start" (no intent, always-on) or "revoke". */
    public void system(String what) {
        try {
            side.system(app, what);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The underlying network goes away (false) or a new one comes (true). */
    public void network(boolean up) {
        side.network(app, up);
    }

    /** Waits (up to ms) for a status event matching the test; fails with the events seen. */
    public Map<String, Object> await(long ms, Predicate<Map<String, Object>> test) {
        long end = System.currentTimeMillis() + ms;
        int seen = 0;
        while (true) {
            for (; seen < events.size(); seen++) {
                if (test.test(events.get(seen))) return events.get(seen);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no such status in " + events);
            step();
        }
    }

    /** Waits for a status whose "state" is the given one. */
    public Map<String, Object> awaitState(long ms, String state) {
        return await(ms, e -> state.equals(e.get("state")));
    }
}
