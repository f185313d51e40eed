// Stand-in of the Flutter (Dart) side and of what Android does around the app, not part of the
// app. main() runs the app in Robolectric (RaldaTiaApplication, then MainActivity), listens on
// net.raldatia/vpn/status as the Dart side does, then reads one JSON object a line from standard
// input and prints one JSON line for each reply and each status event:
//   {"channel": c, "method": m, "arguments": a, "id": optional}  -> {"id", "channel", "method",
//       "success": value | "error": {"code", "message", "details"} | "notImplemented": true}
//   {"consent": true|false}  answers the VPN consent dialog (4701)  -> {"consent", "pending"}
//   {"wait": ms}             lets that much time pass
//   {"server": "start"|"stop"} starts (settings: stubs/vpnserver/server.properties) or stops the
//       VPN server stand-in on 127.0.0.1  -> {"server", "port"}
//   {"ping": true|n}         one (or n) ICMP echo requests to the server's gateway through the tunnel
//       (written into ShadowTunBuilder.peer())  -> {"ping", "sent", "replies", "reply", "ms"}
//   {"system": "start"|"revoke"} the system starts the VPN service with no intent (always-on) or
//       revokes the VPN  -> {"system"}
//   {"network": "lost"|"back"} the underlying network goes away, or a new one comes  -> {"network"}
//   {"tap": title}           the user taps that action of a shown notification (its PendingIntent is
//       sent)  -> {"tap", "notification": id}, or {"tap", "error"} when no shown notification offers it
//   events                   -> {"event": map}
//   each notification posted or changed -> {"notification": {"id", "channel", "title", "text",
//       "subText", "actions"}}, each one removed -> {"notification": {"id", "removed": true}}
//   the app's permission request -> {"permissionRequest": {"permissions", "requestCode"}}
// While waiting it runs the main looper with the clock following real time, and runs the
// services the app starts. The logcat stand-in (stubs/bin/logcat) reads the log file set here.
package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.raldatia.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

import security.AndroidKeyStoreStandIn;

import vpnserver.ServerSettings;
import vpnserver.VpnServer;
import vpntun.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowTunBuilder.class)
public class FlutterSide {
    static final String STATUS = "net.raldatia/vpn/status";
    static final String EOF = new String("EOF");

    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<String, Integer> lastStartId = new HashMap<>();
    int startId;
    VpnServer server;
    Network network;
    int networks;
    /** The line last printed for each shown notification, by id. */
    final Map<Integer, String> shown = new HashMap<>();

    public static void main(String[] args) throws Exception {
        ClassLoader here = FlutterSide.class.getClassLoader();
        try {
            Class.forName("androidx.test.platform.app.InstrumentationRegistry", false, here);
        } catch (ClassNotFoundException e) {
            // androidx.test:monitor comes as an AAR that Maven leaves off the class path: run again
            // with its unpacked classes.jar (<build dir>/monitor-aar, made by test-compile).
            File classes = new File(FlutterSide.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<URL> urls = new ArrayList<>();
            if (here instanceof URLClassLoader) {
                urls.addAll(Arrays.asList(((URLClassLoader) here).getURLs()));
            } else {
                for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
                    urls.add(new File(p).toURI().toURL());
                }
            }
            urls.add(new File(classes.getParentFile(), "monitor-aar/classes.jar").toURI().toURL());
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(FlutterSide.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        if (System.getProperty("robolectric.logging") == null) {
            String tmp = System.getenv().getOrDefault("TMPDIR", "/tmp");
            System.setProperty("robolectric.logging", tmp + "/robolectric-logcat-" + ProcessHandle.current().pid() + ".log");
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(FlutterSide.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        ShadowLog.setTimeSupplier(() -> time.format(new Date()));
        // The Android key store Robolectric lacks: it keeps the saved request's key.
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.toDart = (channel, envelope) -> {
            if (STATUS.equals(channel) && envelope instanceof List && ((List<?>) envelope).size() == 1) {
                try {
                    print(new JSONObject().put("event", toJson(((List<?>) envelope).get(0))));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        call(dart, null, STATUS, "listen", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            print(new JSONObject().put("permissionRequest", new JSONObject()
                    .put("permissions", toJson(asked.requestedPermissions)).put("requestCode", asked.requestCode)));
        }

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long last = System.currentTimeMillis();
        long waitUntil = 0;
        while (true) {
            long now = System.currentTimeMillis();
            // Android's clock goes on while the app waits: delayed work falls due as in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runServices(app);
            notifications(app);
            if (now < waitUntil) {
                Thread.sleep(5);
                continue;
            }
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line == EOF) break;
            try {
                JSONObject o = new JSONObject(line);
                if (o.has("wait")) {
                    waitUntil = System.currentTimeMillis() + o.getLong("wait");
                } else if (o.has("server")) {
                    if (server != null) server.stop();
                    server = o.getString("server").equals("start")
                            ? VpnServer.Companion.start(ServerSettings.Companion.load(new File("stubs/vpnserver/server.properties"))) : null;
                    print(new JSONObject().put("server", o.getString("server")).put("port", server == null ? null : server.getPort()));
                } else if (o.has("ping")) {
                    print(ping(ServerSettings.Companion.load(new File("stubs/vpnserver/server.properties")).getGateway(),
                            o.get("ping") instanceof Integer ? o.getInt("ping") : 1, 3000));
                } else if (o.has("system")) {
                    system(app, o.getString("system"));
                    print(new JSONObject().put("system", o.getString("system")));
                } else if (o.has("network")) {
                    network(app, o.getString("network").equals("back"));
                    print(new JSONObject().put("network", o.getString("network")));
                } else if (o.has("tap")) {
                    tap(app, o.getString("tap"));
                } else if (o.has("consent")) {
                    consent(activity, o.getBoolean("consent"));
                } else {
                    call(dart, o.opt("id"), o.getString("channel"), o.getString("method"), fromJson(o.opt("arguments")));
                }
            } catch (Exception e) {
                print(new JSONObject().put("badLine", line).put("reason", String.valueOf(e)));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        runServices(app);
        notifications(app);
    }

    void call(DartExecutor dart, Object id, String channel, String method, Object arguments) {
        dart.handleMessageFromDart(channel, new MethodCall(method, arguments), envelope -> {
            try {
                JSONObject out = new JSONObject();
                if (id != null) out.put("id", id);
                out.put("channel", channel).put("method", method);
                List<?> e = (List<?>) envelope;
                if (e == null) {
                    out.put("notImplemented", true);
                } else if (e.size() == 1) {
                    out.put("success", toJson(e.get(0)));
                } else {
                    out.put("error", new JSONObject().put("code", toJson(e.get(0)))
                            .put("message", toJson(e.get(1))).put("details", toJson(e.get(2))));
                }
                print(out);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /** The user's answer to the VPN consent dialog: later prepare() calls and the pending 4701. */
    void consent(MainActivity activity, boolean granted) throws Exception {
        ShadowVpnService.setPrepareResult(granted ? null
                : new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pending = shadow.getNextStartedActivityForResult();
        boolean deliver = pending != null && pending.requestCode == 4701;
        if (deliver) {
            shadow.receiveResult(pending.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        print(new JSONObject().put("consent", granted).put("pending", deliver));
    }

    /** Prints each notification that was posted or changed since the last look, and each one removed. */
    void notifications(Application app) throws Exception {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            JSONArray actions = new JSONArray();
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                actions.put(String.valueOf(a.title));
            }
            JSONObject out = new JSONObject().put("notification", new JSONObject().put("id", sbn.getId())
                    .put("channel", toJson(n.getChannelId()))
                    .put("title", toJson(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", toJson(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("subText", toJson(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)))
                    .put("actions", actions));
            String line = out.toString();
            now.put(sbn.getId(), line);
            if (!line.equals(shown.get(sbn.getId()))) print(out);
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) print(new JSONObject().put("notification", new JSONObject().put("id", id).put("removed", true)));
        }
        shown.clear();
        shown.putAll(now);
    }

    /** The user taps the action with this title on a shown notification: the system sends its PendingIntent. */
    void tap(Application app, String title) throws Exception {
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification.Action[] actions = sbn.getNotification().actions;
            for (Notification.Action a : actions == null ? new Notification.Action[0] : actions) {
                if (title.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    print(new JSONObject().put("tap", title).put("notification", sbn.getId()));
                    return;
                }
            }
        }
        print(new JSONObject().put("tap", title).put("error", "no shown notification offers it"));
    }

    /** Writes count ICMP echo requests to dest into the TUN (from its address) and waits for the replies. */
    public static JSONObject ping(String dest, int count, long timeoutMs) throws Exception {
        JSONObject out = new JSONObject().put("ping", dest).put("sent", count).put("reply", false);
        DatagramChannel peer = ShadowTunBuilder.peer();
        if (peer == null || ShadowTunBuilder.addresses().isEmpty()) return out;
        peer.configureBlocking(false);
        long start = System.currentTimeMillis();
        for (int seq = 1; seq <= count; seq++) {
            byte[] p = new byte[28];
            p[0] = 0x45; p[3] = 28; p[8] = 64; p[9] = 1; p[20] = 8; p[25] = 7; p[27] = (byte) seq;
            System.arraycopy(InetAddress.getByName(ShadowTunBuilder.addresses().get(0).split("/")[0]).getAddress(), 0, p, 12, 4);
            System.arraycopy(InetAddress.getByName(dest).getAddress(), 0, p, 16, 4);
            checksum(p, 0, 20, 10);
            checksum(p, 20, 8, 22);
            peer.write(ByteBuffer.wrap(p));
        }
        ByteBuffer in = ByteBuffer.allocate(65535);
        int replies = 0;
        while (replies < count && System.currentTimeMillis() - start < timeoutMs) {
            in.clear();
            int ihl = peer.read(in) > 20 ? (in.get(0) & 15) * 4 : 0;
            if (ihl > 0 && in.get(9) == 1 && in.get(ihl) == 0 && in.get(ihl + 5) == 7) replies++;
            else if (ihl == 0) Thread.sleep(5);
        }
        return out.put("reply", replies == count).put("replies", replies).put("ms", System.currentTimeMillis() - start);
    }

    static void checksum(byte[] p, int off, int len, int at) {
        int sum = 0;
        for (int i = off; i < off + len; i += 2) sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }

    /** What the system does to the VPN service: "start" it with no intent (always-on), "revoke" it. */
    @SuppressWarnings("unchecked")
    void system(Application app, String what) throws Exception {
        String cls = "vn.lanriza.softether.SoftEtherVpnService";
        ServiceController<? extends Service> c = services.get(cls);
        if (what.equals("revoke")) {
            if (c != null) ((VpnService) c.get()).onRevoke();
        } else {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls)).create();
                services.put(cls, c);
            }
            lastStartId.put(cls, ++startId);
            c.get().onStartCommand(null, 0, startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The underlying network goes away (up false) or a new one comes (up true), told to every callback. */
    void network(Application app, boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (network == null) network = cm.getActiveNetwork();
        if (up) network = ShadowNetwork.newInstance(100 + ++networks);
        NetworkCapabilities caps = new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (up) {
                cb.onAvailable(network);
                cb.onCapabilitiesChanged(network, caps);
            } else {
                cb.onLost(network);
            }
        }
    }

    /** Runs the services the app started or stopped since the last look, as the system would. */
    @SuppressWarnings("unchecked")
    void runServices(Application app) throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) continue;
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
                services.put(cls, c);
            } else {
                c.withIntent(intent);
            }
            lastStartId.put(cls, ++startId);
            c.startCommand(0, startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> e = it.next();
            ShadowService s = shadowOf(e.getValue().get());
            int id = lastStartId.get(e.getKey());
            if (s.isStoppedBySelf() || s.getStopSelfId() == id || s.getStopSelfResultId() == id) {
                it.remove();
                e.getValue().destroy();
            }
        }
    }

    static synchronized void print(JSONObject line) {
        System.out.println(line);
        System.out.flush();
    }

    /** JSON as StandardMessageCodec gives it to Java: Integer or Long by size, Double, lists, maps. */
    static Object fromJson(Object v) throws Exception {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) return ((Long) v).intValue();
        return v;
    }

    static Object toJson(Object v) throws Exception {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) a.put(toJson(x));
            return a;
        }
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) return String.valueOf(v);
        if (v instanceof Boolean || v instanceof Number || v instanceof String) return v;
        return String.valueOf(v);
    }
}
