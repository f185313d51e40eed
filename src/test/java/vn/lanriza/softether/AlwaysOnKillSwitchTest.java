// The service's own starts and protections, through MainActivity's channels and what the system
// does (FlutterSide): always-on start, the kill-switch hold, network changes, revocation.
package vn.lanriza.softether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import io.flutter.host.AppHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import vn.lanriza.softether.util.KillSwitchHeldMarker;

import vpnserver.VpnServer;
import vpntun.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class AlwaysOnKillSwitchTest {
    static final String VPN = "net.raldatia/vpn";
    VpnServer server;
    AppHarness h;

    @Before
    public void setUp() {
        server = AppHarness.server(0, "test123", 3600);
        h = new AppHarness();
        h.consent(true);
    }

    @After
    public void tearDown() {
        // Nothing of this test may run on into the next one (the app's statics outlive a test).
        h.call(VPN, "disconnect", null);
        for (int i = 0; i < 100 && SoftEtherVpnService.Companion.getInstance() != null; i++) h.pump(50);
        server.stop();
    }

    Map<String, Object> request(String password, boolean killSwitch) {
        Map<String, Object> m = AppHarness.request(server.getPort(), password);
        m.put("transport", "tcp");
        m.put("killSwitch", killSwitch);
        return m;
    }

    String saved() {
        return h.app.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE).getString("request", null);
    }

    int mark() {
        return h.events.size();
    }

    /** Waits for state after event number from; returns its index. */
    int awaitAfter(int from, String state) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (int i = from; i < h.events.size(); i++) if (state.equals(h.events.get(i).get("state"))) return i;
            if (System.currentTimeMillis() > end) fail("no " + state + " after " + from + " in " + h.events);
            h.pump(20);
        }
    }

    @Test
    public void alwaysOnStartReconnectsTheSavedRequestAndStopsWithoutOne() {
        h.call(VPN, "connect", request("test123", false));
        h.awaitState(20000, "connected");
        assertNotNull("connect saves the request", saved());
        // Later, the system starts the service on its own (the service paces states 500 ms apart).
        h.pump(1000);
        int from = mark();
        h.system("start");
        int reconnecting = awaitAfter(from, "reconnecting");
        awaitAfter(reconnecting, "connected");

        h.call(VPN, "disconnect", null);
        from = awaitAfter(mark(), "disconnected");
        assertNull("disconnect removes the request", saved());
        h.system("start");
        h.pump(1500);
        assertNull("no saved request: the service stops", SoftEtherVpnService.Companion.getInstance());
        for (Map<String, Object> e : h.events.subList(from + 1, h.events.size())) {
            assertNotEquals("nothing starts", "connecting", e.get("state"));
        }
    }

    @Test
    public void refusedKillSwitchRequestHoldsTheBlock() throws Exception {
        h.call(VPN, "connect", request("wrong", true));
        Map<String, Object> err = h.awaitState(20000, "error");
        assertEquals(true, err.get("killSwitchHeld"));
        assertEquals("auth_failed", err.get("errorCode"));
        SoftEtherVpnService service = SoftEtherVpnService.Companion.getInstance();
        assertTrue(service.blockHeld());
        NotificationManager nm = h.app.getSystemService(NotificationManager.class);
        String title = h.app.getString(R.string.softether_held_title);
        Notification held = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals(h.app.getString(R.string.softether_held_reconnect), held.actions[0].title);
        assertEquals(h.app.getString(R.string.softether_held_turn_off), held.actions[1].title);

        // While the block is held, clearKillSwitchHold keeps the marker.
        KillSwitchHeldMarker marker = SoftEtherVpnService.Companion.heldMarker(h.app);
        marker.write(new KillSwitchHeldMarker.Held("", Map.of()));
        h.call(VPN, "clearKillSwitchHold", null);
        assertNotNull(marker.read());

        // Reconnect starts the saved request again: the server refuses it again.
        int from = mark();
        held.actions[0].actionIntent.send();
        awaitAfter(awaitAfter(from, "connecting"), "error");

        // Turn off lifts the block, clears the marker and ends as a stop: the app sees disconnected.
        from = mark();
        held.actions[1].actionIntent.send();
        awaitAfter(from, "disconnected");
        assertNull("turning off removes the request", saved());
        assertFalse(service.blockHeld());
        assertFalse(SoftEtherVpnService.Companion.getKillSwitchHeld());
        assertNull(marker.read());
        // With no block held, clearKillSwitchHold clears it.
        marker.write(new KillSwitchHeldMarker.Held("", Map.of()));
        h.call(VPN, "clearKillSwitchHold", null);
        assertNull(marker.read());
    }

    @Test
    public void restartWithAMarkerRestoresTheBlock() {
        SoftEtherVpnService.Companion.heldMarker(h.app).write(
                new KillSwitchHeldMarker.Held("", Map.of()));
        h.system("start");
        Map<String, Object> err = h.awaitState(20000, "error");
        assertEquals(true, err.get("killSwitchHeld"));
        assertTrue(SoftEtherVpnService.Companion.getInstance().blockHeld());
        // A session that connects replaces the block.
        h.call(VPN, "connect", request("test123", true));
        awaitAfter(mark(), "connected");
        assertFalse(SoftEtherVpnService.Companion.getInstance().blockHeld());
        // A kill-switch connect keeps a marker, a disconnect clears it (clearHeldMarker).
        KillSwitchHeldMarker marker = SoftEtherVpnService.Companion.heldMarker(h.app);
        marker.write(new KillSwitchHeldMarker.Held("", Map.of()));
        h.call(VPN, "connect", request("test123", true));
        assertNotNull(marker.read());
        h.call(VPN, "disconnect", null);
        assertNull(marker.read());
    }

    @Test
    public void networkLostAndBackKeepsOrRedialsTheSession() {
        h.call(VPN, "connect", request("test123", false));
        h.awaitState(20000, "connected");
        int from = mark();
        h.network(false);
        h.network(true);
        h.pump(2500);
        boolean decided = ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("default network changed"));
        assertTrue("the switch is decided after the debounce", decided);
        for (Map<String, Object> e : h.events.subList(from, h.events.size())) {
            assertEquals("a session that survives is kept", "connected", e.get("state"));
        }
        // The connection breaks with the network and the server stays out of reach until it is back.
        from = mark();
        h.network(false);
        server.stop();
        int reconnecting = awaitAfter(from, "reconnecting");
        h.pump(1500);
        server = AppHarness.server(server.getPort(), "test123", 3600);
        h.network(true);
        awaitAfter(reconnecting, "connected");
    }

    @Test
    public void revokeEndsTheSessionAsAStop() {
        h.call(VPN, "connect", request("test123", false));
        h.awaitState(20000, "connected");
        h.system("revoke");
        h.awaitState(20000, "disconnected");
        assertNull(saved());
    }
}
