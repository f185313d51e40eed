/*
 * Drives the VPN service end to end under Robolectric. Each test sends channel calls through
 * AppHarness, pumps the looper, and reads the status events, notifications and logs the service
 * produces while it dials a local VpnServer. Every request here is a legacy one with transport
 * pinned to tcp and no auto plan. setUp gives each test a new server and harness, and tearDown
 * disconnects before stopping the server. Several checks count "Failed to start VPN" log lines and
 * rely on the 1.5 s retry that follows an early error.
 */
package vn.lanriza.softether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.diagnostics.ConfigParser;

import io.flutter.host.AppHarness;
import io.flutter.host.FlutterSide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import vn.lanriza.softether.model.ConnectionConfig;
import vn.lanriza.softether.util.CaBundle;

import vpnserver.VpnServer;
import vpntun.ShadowTunBuilder;

/** The VPN service with a legacy connection (no plan), through the channels, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class ServiceConnectionTest {
    static final String VPN = "net.raldatia/vpn";
    VpnServer server;
    AppHarness h;

    @Before
    public void setUp() {
        // Port 0 is passed and the real port is read back through server.getPort() in request(),
        // so no test hard-codes it.
        server = AppHarness.server(0, "test123", 3600);
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        // Disconnecting and pumping 300 ms first lets the service end its session before the
        // server goes away. Stopping the server under a live session instead leads to
        // reconnecting, as keepsRenewsAndReconnects shows.
        h.call(VPN, "disconnect", null);
        h.pump(300);
        server.stop();
    }

    Map<String, Object> request() {
        // Starts from the harness's request for this server's port and password, then pins the
        // transport to tcp, which the connected event and mtuProbe's carrier later report back.
        Map<String, Object> m = AppHarness.request(server.getPort(), "test123");
        m.put("transport", "tcp");
        return m;
    }

    /**
     * Grants consent first, requires the connect reply to carry no error code, and waits up to 20
     * s for the connected event, which it returns.
     */
    Map<String, Object> connect(Map<String, Object> request) {
        h.consent(true);
        assertNull(h.call(VPN, "connect", request).code);
        return h.awaitState(20000, "connected");
    }

    boolean ping() throws Exception {
        // A single ping to the server's gateway with a 5 s limit, so true means a packet crossed
        // the tunnel and came back.
        return FlutterSide.ping(server.getSettings().getGateway(), 1, 5000).getBoolean("reply");
    }

    List<Notification> notifications() {
        return shadowOf(h.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    void awaitStopped() {
        // Polls in 50 ms pumps for up to 10 s until the service instance is cleared, then requires
        // that it is gone and that no notification is left, so the service itself stopped and not
        // only the session.
        long end = System.currentTimeMillis() + 10000;
        while (SoftEtherVpnService.Companion.getInstance() != null && System.currentTimeMillis() < end) h.pump(50);
        assertNull(SoftEtherVpnService.Companion.getInstance());
        assertTrue(notifications().isEmpty());
    }

    /** Connect attempts that failed in the service: one per CONNECT. */
    static long failedStarts() {
        // Counts across everything logged in the test. Tests with several connects therefore
        // compare a before value with an after value.
        return org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Failed to start VPN")).count();
    }

    static long bytes(Map<String, Object> e, String key) {
        // Counters are read through Number because the event map may hold them as Integer or Long.
        return ((Number) e.get(key)).longValue();
    }

    @Test
    public void connectsAndCarriesTraffic() throws Exception {
        h.consent(true);
        assertNull(h.call(VPN, "connect", request()).code);
        h.awaitState(20000, "connecting");
        Map<String, Object> up = h.awaitState(20000, "connected");
        assertEquals("tcp", up.get("transport"));
        // The dial handed the engine the bundled CA roots to verify the server with.
        assertNotNull(CaBundle.cachedPem);
        assertTrue(ShadowTunBuilder.addresses().get(0).startsWith("10.211.0."));
        assertTrue(ping());
        // t1 is the first statistics sample whose bytesIn is above zero. Later checks require both
        // counters to grow past it, and currentStatus to be no lower.
        Map<String, Object> t1 = h.await(10000, e -> e.containsKey("sampledAt") && bytes(e, "bytesIn") > 0);
        h.pump(1100);
        // A burst comes back in receive batches of several frames.
        assertEquals(20, FlutterSide.ping(server.getSettings().getGateway(), 20, 5000).getInt("replies"));
        // IPv6 stays out of the tunnel: the TUN answers it with an ICMPv6 unreachable.
        byte[] v6 = new byte[48];
        // The same 48 bytes that SessionRulesTest hands to IPv6Reject, written here straight onto
        // the TUN peer.
        v6[0] = 0x60; v6[5] = 8; v6[6] = 17; v6[7] = 64; v6[8] = (byte) 0xfd; v6[23] = 1; v6[24] = 0x20; v6[25] = 1; v6[39] = 1;
        // bytesSent is read before the write so the test can show the IPv6 packet was answered
        // locally and never reached the engine: the counter must be unchanged after the reply.
        long sent = SoftEtherVpnService.Companion.getInstance().controller.bytesSent.get();
        ShadowTunBuilder.peer().write(java.nio.ByteBuffer.wrap(v6));
        java.nio.ByteBuffer back = java.nio.ByteBuffer.allocate(2000);
        // Reads the peer until something arrives or 3 s pass; position stays 0 while nothing has
        // been read.
        for (long end = System.currentTimeMillis() + 3000; back.position() == 0 && System.currentTimeMillis() < end; ) {
            ShadowTunBuilder.peer().read(back);
        }
        // These read the IPv6 version nibble, the next-header byte and the first byte after the
        // 40-byte fixed header of the reply.
        assertEquals(0x60, back.get(0) & 0xf0);
        assertEquals(58, back.get(6));
        assertEquals(1, back.get(40));
        assertEquals(sent, SoftEtherVpnService.Companion.getInstance().controller.bytesSent.get());
        // Both counters must move past t1, so the ping burst was counted in each direction.
        h.await(10000, e -> e.containsKey("sampledAt") && bytes(e, "bytesOut") > bytes(t1, "bytesOut")
                && bytes(e, "bytesIn") > bytes(t1, "bytesIn"));
        Notification n = notifications().get(0);
        assertEquals("Connected", n.extras.getString(Notification.EXTRA_TEXT));
        // The sub-text only has to contain a "B", so any byte-unit formatting passes.
        assertTrue(String.valueOf(n.extras.get(Notification.EXTRA_SUB_TEXT)).contains("B"));
        Map<?, ?> now = (Map<?, ?>) h.call(VPN, "currentStatus", null).value;
        assertEquals("connected", now.get("state"));
        assertTrue(bytes(t1, "bytesIn") <= ((Number) now.get("bytesIn")).longValue());
    }

    @Test
    public void disconnectEndsSessionAndService() {
        connect(request());
        // Disconnect replies at once with a map holding "stopped"; the disconnecting and
        // disconnected states arrive afterwards as events.
        Map<?, ?> stop = (Map<?, ?>) h.call(VPN, "disconnect", null).value;
        assertTrue(stop.containsKey("stopped"));
        h.awaitState(20000, "disconnecting");
        h.awaitState(20000, "disconnected");
        awaitStopped();
    }

    @Test
    public void notificationDisconnectActionEndsSession() throws Exception {
        connect(request());
        Notification n = notifications().get(0);
        // The notification offers exactly one action. Firing its PendingIntent must end the
        // session just as a channel disconnect does.
        assertEquals(1, n.actions.length);
        n.actions[0].actionIntent.send();
        h.awaitState(20000, "disconnected");
        awaitStopped();
    }

    @Test
    public void consentDialogConnectsOrRefuses() {
        // A non-null prepare intent means the user must consent. connect still replies with no
        // error code, and the session waits until h.consent answers.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertNull(h.call(VPN, "connect", request()).code);
        h.consent(true);
        h.awaitState(20000, "connected");
        h.call(VPN, "disconnect", null);
        h.awaitState(20000, "disconnected");
        // Second round: the same dialog is refused, and the service must report an error with
        // permission_denied within 5 s.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        h.call(VPN, "connect", request());
        h.consent(false);
        Map<String, Object> e = h.awaitState(5000, "error");
        assertEquals("permission_denied", e.get("errorCode"));
    }

    @Test
    public void wrongPasswordIsAuthFailed() {
        Map<String, Object> r = request();
        r.put("password", "nope");
        h.consent(true);
        h.call(VPN, "connect", r);
        Map<String, Object> e = h.awaitState(20000, "error");
        assertEquals("auth_failed", e.get("errorCode"));
        assertNotNull(e.get("errorMessage"));
        // 2.5 s is longer than the 1.5 s retry delay after an early error. A retry on the fallback
        // host would therefore show as a second failed start and a second error event.
        h.pump(2500);
        // A refused account is not retried on the fallback host.
        assertEquals(1, failedStarts());
        assertEquals(1, h.events.stream().filter(x -> "error".equals(x.get("state"))).count());
    }

    String refusal(Map<String, Object> r) {
        // Events are cleared first so that awaitState and the caller's events.get(0) see only this
        // attempt.
        h.events.clear();
        assertNull(h.call(VPN, "connect", r).code);
        Map<String, Object> e = h.awaitState(5000, "error");
        assertNotNull(e.get("errorMessage"));
        assertNull(SoftEtherVpnService.Companion.getInstance());
        return (String) e.get("errorCode");
    }

    @Test
    public void refusedRequests() {
        h.consent(true);
        Map<String, Object> r = request();
        r.remove("primaryHost");
        // A missing primaryHost is refused in the call's own reply, before any event. The later
        // cases are accepted and then fail as error events.
        assertEquals("bad_request", h.call(VPN, "connect", r).code);
        r = request();
        r.put("transport", "cdnws");
        // With transport cdnws the attempt fails as server_unreachable; adding proxyHost and
        // proxyPort to the same request turns the error into internal.
        assertEquals("server_unreachable", refusal(r));
        r.put("proxyHost", "127.0.0.1");
        r.put("proxyPort", 3128);
        assertEquals("internal", refusal(r));
        r = request();
        r.remove("transport");
        // With a transports list holding only rudp.icmp, the error message must name ICMP.
        r.put("transports", List.of("rudp.icmp"));
        assertEquals("server_unreachable", refusal(r));
        assertTrue(((String) h.events.get(0).get("errorMessage")).contains("ICMP"));
    }

    @Test
    public void earlyErrorRetriesOnFallbackHost() throws Exception {
        // A server is started and stopped at once to get a port with no listener. Using it as
        // primaryPort makes the first dial fail early, yet the connect still succeeds through the
        // rest of the request.
        VpnServer closed = AppHarness.server(0, "test123", 3600);
        Map<String, Object> r = request();
        r.put("primaryPort", closed.getPort());
        closed.stop();
        connect(r);
        assertFalse(h.events.stream().anyMatch(x -> "error".equals(x.get("state"))));
        assertTrue(ping());
        // A second early error is published.
        r.put("fallbackPort", r.get("primaryPort"));
        h.call(VPN, "disconnect", null);
        h.awaitState(20000, "disconnected");
        h.events.clear();
        h.call(VPN, "connect", r);
        long before = failedStarts();
        assertEquals("server_unreachable", h.awaitState(30000, "error").get("errorCode"));
        assertEquals(2, failedStarts() - before);
        assertEquals(1, h.events.stream().filter(x -> "error".equals(x.get("state"))).count());
        // A new request, or the user's stop, within 1.5 s of an early error drops its retry.
        h.pump(500);
        h.events.clear();
        before = failedStarts();
        h.call(VPN, "connect", r);
        // This connect fails early and would retry after 1.5 s. The valid connect that follows
        // must cancel that retry, so the count stays at before + 1 after 2.5 s.
        awaitFailedStarts(before + 1);
        connect(request());
        h.pump(2500);
        assertEquals(before + 1, failedStarts());
        assertFalse(h.events.stream().anyMatch(x -> "error".equals(x.get("state"))));
        assertTrue(ping());
        // The same case again, but this time a disconnect cancels the pending retry.
        h.call(VPN, "connect", r);
        awaitFailedStarts(before + 2);
        h.call(VPN, "disconnect", null);
        h.pump(2500);
        assertEquals(before + 2, failedStarts());
    }

    /** Waits for the count of failed starts, then lets the failed attempt end (its retry waits 1.5 s). */
    void awaitFailedStarts(long count) {
        // Polls in 20 ms steps for up to 10 s. The extra 300 ms pump lets the attempt finish while
        // its retry is still pending, so the caller acts inside that window.
        long end = System.currentTimeMillis() + 10000;
        while (failedStarts() < count && System.currentTimeMillis() < end) h.pump(20);
        assertEquals(count, failedStarts());
        h.pump(300);
    }

    @Test
    public void cdnConfigVerifiesTheServer() {
        Map<String, Object> r = request();
        r.put("transport", "cdnws");
        r.put("cdnEndpoints", List.of(Map.of("serverId", "s1", "tlsName", "edge.example.net",
                "hosts", List.of("edge.example.net"), "ports", List.of(443), "path", "/ws")));
        ConnectionConfig cdn = ConfigParser.fromMap(r).buildConfig("127.0.0.1", server.getPort());
        assertTrue(cdn.getCdnTransport());
        assertFalse(cdn.getCertInsecure());
    }

    @Test
    public void keepsRenewsAndReconnects() throws Exception {
        server.stop();
        // The server is rebuilt with 120 instead of 3600. With that value, a new DHCP
        // acknowledgement must arrive within the 75 s wait.
        server = AppHarness.server(0, "test123", 120);
        connect(request());
        int acks = server.getDhcpAcks();
        // Keep-alives keep a silent session past the 30 s liveness limit; the lease is renewed at half.
        long end = System.currentTimeMillis() + 75000;
        while (server.getDhcpAcks() == acks && System.currentTimeMillis() < end) h.pump(200);
        assertTrue(server.getDhcpAcks() > acks);
        // Apart from the first two events, only connected may appear during the silent wait, so
        // the session stayed up through keep-alives and the renewal.
        assertTrue(h.events.stream().allMatch(x -> "connected".equals(x.get("state")) || h.events.indexOf(x) < 2));
        assertTrue(ping());
        int port = server.getPort();
        h.events.clear();
        server.stop();
        // Stopping the server ends the session with endCause server_closed, and the service moves
        // to reconnecting rather than error.
        assertEquals("server_closed", h.awaitState(40000, "reconnecting").get("endCause"));
        h.events.clear();
        h.pump(1500);
        // The server returns on the same port after 1.5 s, and the reconnect must reach connected
        // within 30 s.
        server = AppHarness.server(port, "test123", 120);
        h.awaitState(30000, "connected");
        assertTrue(ping());
        // Back with the account refused: the error is reported.
        h.events.clear();
        server.stop();
        h.awaitState(40000, "reconnecting");
        // The server now expects a different password, so the reconnect ends in an error with
        // auth_failed.
        server = AppHarness.server(port, "changed", 120);
        assertEquals("auth_failed", h.awaitState(30000, "error").get("errorCode"));
    }

    @Test
    public void mtuProbeAndLogsFromLiveSession() {
        connect(request());
        // A tunnel probe of size 1400 must succeed on the live session and report tcp as its
        // carrier. The same mode without a size is refused as bad_request.
        Map<?, ?> probe = (Map<?, ?>) h.call(VPN, "mtuProbe", Map.of("mode", "tunnel", "size", 1400)).value;
        assertEquals("ok", probe.get("outcome"));
        assertEquals("tcp", probe.get("carrier"));
        assertEquals("ok", ((Map<?, ?>) h.call(VPN, "mtuProbe", Map.of("mode", "renegotiate")).value).get("outcome"));
        assertEquals("bad_request", h.call(VPN, "mtuProbe", Map.of("mode", "tunnel")).code);
        // readLogs returns named entries whose data is bytes. The first must be engine.log and
        // must record the established session.
        Map<?, ?> engine = (Map<?, ?>) ((List<?>) h.call(VPN, "readLogs", null).value).get(0);
        assertEquals("engine.log", engine.get("name"));
        assertTrue(new String((byte[]) engine.get("data")).contains("VPN connection established"));
    }
}
