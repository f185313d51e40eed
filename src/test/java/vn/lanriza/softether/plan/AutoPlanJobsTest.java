package vn.lanriza.softether.plan;

import static org.junit.Assert.*;

import io.flutter.host.AppHarness;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vn.lanriza.softether.client.EngineWire;
import vpnserver.VpnServer;
import vpntun.ShadowTunBuilder;

/** connect with an auto plan against the server stand-in, and the plan's channel methods. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
@SuppressWarnings("unchecked")
public class AutoPlanJobsTest {
    static final String VPN = "net.raldatia/vpn";
    /**
     * Lower-case form; PlanRulesTest shows that the upper-case version is refused at planId.
     */
    static final String PLAN_ID = "3f2a7c1e-9b4d-4e2f-8a6b-1c0d2e3f4a5b";
    VpnServer server;
    AppHarness h;

    @Before
    public void setUp() {
        // A fresh journal and intent count; the app's listener (set once per process) stays.
        var listener = PlanHost.INSTANCE.getListener();
        PlanHost.INSTANCE.resetForTest();
        PlanHost.INSTANCE.setListener(listener);
        server = AppHarness.server(0, "test123", 3600);
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        // Stops the session first, so no walk of this test goes on into the next one.
        h.call(VPN, "disconnect", null);
        h.pump(500);
        server.stop();
    }

    /** Waits for a status event, among those from index [from] on, matching the test. */
    Map<String, Object> awaitAfter(int from, long ms, java.util.function.Predicate<Map<String, Object>> test) {
        long end = System.currentTimeMillis() + ms;
        // i carries over between pumps, so events already tested are not checked again. The
        // failure message lists every event seen since from.
        for (int i = from; ; ) {
            for (; i < h.events.size(); i++) if (test.test(h.events.get(i))) return h.events.get(i);
            if (System.currentTimeMillis() > end) throw new AssertionError("no such status in " + h.events.subList(from, i));
            h.pump(20);
        }
    }

    static int closedPort() throws Exception {
        // Binds an ephemeral port and closes it on return, which leaves a port with no listener
        // for stages meant to fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Map<String, Object> stage(String id, String lane, int... ports) {
        // HashMaps wrap the Map.of values so tests can put and remove keys. The profile asks for
        // one connection at MTU 1400, which comes back as mtuApplied.
        Map<String, Object> profile = new HashMap<>(Map.of("count", 1, "half", false, "udpAccel", false, "qos", false,
                "mtu", 1400, "compression", false, "intervalSec", 0));
        List<Object> p = new ArrayList<>();
        for (int port : ports) p.add(port);
        Map<String, Object> target = new HashMap<>(Map.of("serverId", "s1", "dial", "127.0.0.1", "tlsName", "localhost", "ports", p));
        return new HashMap<>(Map.of("stageId", id, "lane", lane, "budgetMs", 20000, "profile", profile,
                "targets", new ArrayList<>(List.of(target))));
    }

    static Map<String, Object> plan(Object... stages) {
        // Issued now and expiring an hour later. deadlineMs 60000 and the one-hour window lie
        // within what decode allows, since 39_999 or more than a day is refused.
        long now = System.currentTimeMillis();
        Map<String, Object> m = new HashMap<>();
        m.put("schemaVersion", 1);
        m.put("policyRevision", 1);
        m.put("planId", PLAN_ID);
        m.put("issuedAtMs", now);
        m.put("expiresAtMs", now + 3_600_000L);
        m.put("directoryRev", "r1");
        m.put("minEngineBuild", 100);
        m.put("deadlineMs", 60000);
        m.put("stages", new ArrayList<>(List.of(stages)));
        return m;
    }

    AppHarness.Reply connect(Map<String, Object> plan) {
        // A legacy request for the live server with the plan under autoPlan. The reply is returned
        // without waiting, so tests can read its code or its accepted or rejected value.
        Map<String, Object> m = AppHarness.request(server.getPort(), "test123");
        m.put("autoPlan", plan);
        return h.call(VPN, "connect", m);
    }

    /** The plan events seen so far, each as kind[:outcome]. */
    List<String> planEvents() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : h.events) {
            // Only events that carry a kind count as plan events. The outcome is appended after a
            // colon, e.g. attemptEnd:failed.
            if (e.containsKey("kind")) out.add(e.get("kind") + (e.containsKey("outcome") ? ":" + e.get("outcome") : ""));
        }
        return out;
    }

    Map<String, Object> value(String method, Object args) {
        return (Map<String, Object>) h.call(VPN, method, args).value;
    }

    static boolean ping() throws Exception {
        DatagramChannel peer = ShadowTunBuilder.peer();
        byte[] src = InetAddress.getByName(ShadowTunBuilder.addresses().get(0).split("/")[0]).getAddress();
        // An echo from the TUN's first address, with its prefix length cut off, to 10.211.0.1. It
        // is written on the peer side so it enters the tunnel as app traffic does.
        byte[] echo = EngineWire.INSTANCE.icmpEcho(src, EngineWire.INSTANCE.ipv4("10.211.0.1"), 8, 77, 1, 64);
        peer.configureBlocking(false);
        peer.write(ByteBuffer.wrap(echo));
        ByteBuffer in = ByteBuffer.allocate(2048);
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            in.clear();
            // A reply needs the 20-byte IPv4 header plus 8 ICMP bytes. Byte 9 is the IPv4 protocol
            // field (1, ICMP) and byte 20 the ICMP type (0, echo reply). Other packets are read
            // and dropped.
            if (peer.read(in) >= 28 && in.get(9) == 1 && in.get(20) == 0) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void connectWalksPastARefusedStageAndCarriesAPing() throws Exception {
        h.consent(true);
        // Stage a dials a closed port and stage b the live server. The accepted reply echoes the
        // plan id and an intent stamped with PlanHost's current epoch.
        Map<String, Object> accepted = (Map<String, Object>) ((Map<String, Object>) connect(plan(
                stage("a", "tcp_primary", closedPort()), stage("b", "tcp_other_ports", server.getPort()))).value).get("accepted");
        assertEquals(PLAN_ID, accepted.get("planId"));
        assertEquals(PlanHost.INSTANCE.getHostEpoch(), ((Map<String, Object>) accepted.get("intent")).get("hostEpoch"));
        Map<String, Object> connected = h.awaitState(30000, "connected");
        // The walk is reported in order: the failed attempt, the move to stage b, its successful
        // attempt, then the plan's end. The raw events serve as the failure message.
        assertEquals(String.valueOf(h.events), List.of("attemptStart", "attemptEnd:failed", "stageAdvanced", "attemptStart", "attemptEnd:connected",
                "planEnded:connected"), planEvents());
        assertEquals("connected", ((Map<String, Object>) connected.get("auto")).get("outcome"));
        assertEquals(1400L, ((Map<String, Object>) connected.get("effective")).get("mtuApplied"));
        assertTrue(ping());
    }

    @Test
    public void autoIntentAndJournalShowTheWalk() throws Exception {
        h.consent(true);
        connect(plan(stage("a", "tcp_primary", closedPort(), closedPort() + 1, closedPort() + 2),
                stage("b", "tcp_other_ports", server.getPort())));
        h.awaitState(30000, "connected");
        Map<String, Object> intent = value("autoIntent", null);
        assertEquals(PLAN_ID, intent.get("planId"));
        assertEquals(true, intent.get("active"));
        // The first accepted connect after setUp's reset carries seq 1.
        assertEquals(1L, ((Map<String, Object>) intent.get("intent")).get("seq"));
        // A page of 2 reports more. Resuming from the last entry's hostEpoch and seq returns the
        // one remaining entry with more false, so the journal holds three entries.
        Map<String, Object> page = value("autoJournal", Map.of("limit", 2));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) page.get("entries");
        assertEquals(2, entries.size());
        assertEquals(true, page.get("more"));
        assertEquals(String.valueOf(entries), "server_unreachable", entries.get(0).get("errorCode"));
        Map<String, Object> last = entries.get(1);
        page = value("autoJournal", Map.of("limit", 2, "cursor", Map.of("hostEpoch", last.get("hostEpoch"), "seq", last.get("seq"))));
        assertEquals(1, ((List<?>) page.get("entries")).size());
        assertEquals(false, page.get("more"));
    }

    @Test
    public void refusedPlansAnswerBadRequestOrRejected() {
        h.consent(true);
        // A plan that fails validation is answered with bad_request, whose message names the
        // failing path. A plan that decodes but cannot run is answered with a rejected value and a
        // reason.
        Map<String, Object> bad = plan(stage("a", "tcp_primary", 443), stage("b", "tcp_sideways", 443));
        AppHarness.Reply r = connect(bad);
        assertEquals("bad_request", r.code);
        assertTrue(r.message, r.message.contains("stages[1].lane"));
        Map<String, Object> old = plan(stage("a", "tcp_primary", 443));
        // A minEngineBuild of 103 is newer than this engine, so the plan is refused as
        // engine_too_old.
        old.put("minEngineBuild", 103);
        assertEquals(Map.of("rejected", Map.of("reason", "engine_too_old")), connect(old).value);
        Map<String, Object> cloud = stage("a", "tcp_primary", 443);
        ((Map<String, Object>) ((List<?>) cloud.get("targets")).get(0)).put("dial", "vpn.softether.net");
        assertEquals(Map.of("rejected", Map.of("reason", "bad_plan")), connect(plan(cloud)).value);
        // A restricted_rudp-only plan whose window ended long ago is plan_stale. After all four
        // refusals, no intent exists.
        Map<String, Object> stale = plan(stage("a", "restricted_rudp", 443));
        stale.put("issuedAtMs", 1_000_000L);
        stale.put("expiresAtMs", 2_000_000L);
        assertEquals(Map.of("rejected", Map.of("reason", "plan_stale")), connect(stale).value);
        assertEquals(false, value("autoIntent", null).containsKey("intent"));
    }

    @Test
    public void aPlanWhoseStagesAllFailEndsWithItsErrorCode() throws Exception {
        h.consent(true);
        // Both stages dial closed ports. The run ends exhausted, the error carries
        // server_unreachable, and the journal lists a, then b.
        connect(plan(stage("a", "tcp_primary", closedPort()), stage("b", "tcp_other_ports", closedPort())));
        Map<String, Object> error = h.awaitState(30000, "error");
        assertEquals("server_unreachable", error.get("errorCode"));
        assertTrue(planEvents().contains("planEnded:exhausted"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) value("autoJournal", null).get("entries");
        assertEquals(String.valueOf(entries), List.of("a", "b"), List.of(entries.get(0).get("stageId"), entries.get(1).get("stageId")));
        assertEquals("server_unreachable", entries.get(1).get("errorCode"));
        assertEquals(false, value("autoIntent", null).get("active"));
    }

    @Test
    public void disconnectDuringAndAfterAWalkRetiresIt() throws Exception {
        h.consent(true);
        // The test never reads from or writes to this listening socket, so stage a's attempt is
        // still pending when the disconnect arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            connect(plan(stage("a", "tcp_primary", silent.getLocalPort()), stage("b", "tcp_other_ports", server.getPort())));
            h.await(20000, e -> "attemptStart".equals(e.get("kind")));
            Map<String, Object> stopped = (Map<String, Object>) value("disconnect", null).get("stopped");
            // The connect took seq 1, and the stop advances the intent to 2, which retires the
            // walk.
            assertEquals(2L, ((Map<String, Object>) stopped.get("intent")).get("seq"));
            h.awaitState(20000, "disconnected");
            h.pump(1500);
            // 1.5 s later the retired walk has emitted nothing more: no attemptEnd, stageAdvanced
            // or planEnded.
            assertEquals(List.of("attemptStart"), planEvents());
            assertEquals(false, value("autoIntent", null).get("active"));
        }
        connect(plan(stage("b", "tcp_other_ports", server.getPort())));
        h.awaitState(30000, "connected");
        int seen = h.events.size();
        assertTrue(value("disconnect", null).containsKey("stopped"));
        // The search starts after the disconnect call, so the first walk's disconnected event
        // cannot satisfy it. The server must end with no session.
        awaitAfter(seen, 20000, e -> "disconnected".equals(e.get("state")));
        assertEquals(0, server.getSessionCount());
    }

    @Test
    public void refusedConsentEndsTheRun() {
        // Consent is refused both before and after the connect. The plan is still accepted, but
        // the run ends as permission_denied before any attempt, so no plan event appears.
        h.consent(false);
        assertTrue(((Map<?, ?>) connect(plan(stage("a", "tcp_primary", server.getPort()))).value).containsKey("accepted"));
        h.consent(false);
        assertEquals("permission_denied", h.awaitState(10000, "error").get("errorCode"));
        assertEquals(false, value("autoIntent", null).get("active"));
        assertEquals(List.of(), planEvents());
    }

    @Test
    public void aLostPlanSessionRunsTheRecoveryWalk() throws Exception {
        h.consent(true);
        connect(plan(stage("a", "tcp_primary", server.getPort())));
        h.awaitState(30000, "connected");
        int port = server.getPort();
        int seen = h.events.size();
        server.stop();
        // Losing the server leads to reconnecting, and that event carries an auto block: the
        // recovery runs as a plan walk.
        assertTrue(awaitAfter(seen, 30000, e -> "reconnecting".equals(e.get("state"))).containsKey("auto"));
        server = AppHarness.server(port, "test123", 3600);
        Map<String, Object> back = awaitAfter(seen, 60000, e -> "connected".equals(e.get("state")));
        assertEquals("connected", ((Map<String, Object>) back.get("auto")).get("outcome"));
        assertTrue(ping());
        List<Map<String, Object>> entries = (List<Map<String, Object>>) value("autoJournal", null).get("entries");
        // Entry 0 is the first session, written with 0 reconnects and a stableMs. Entry 1 is a
        // recovery attempt made while the server was down.
        assertEquals(0L, entries.get(0).get("reconnects"));
        assertTrue(entries.get(0).containsKey("stableMs"));
        assertEquals("server_unreachable", entries.get(1).get("errorCode"));
    }

    @Test
    public void capabilitiesCarryTheAutoPlanLanes() {
        List<Object> caps = (List<Object>) h.call(VPN, "capabilities", null).value;
        assertTrue(caps.contains("autoPlanV1"));
        // The capability list ends with a map holding autoCapsV1, whose lanes come in a fixed
        // order.
        Map<String, Object> auto = (Map<String, Object>) ((Map<String, Object>) caps.get(caps.size() - 1)).get("autoCapsV1");
        assertEquals(List.of("tcp_primary", "tcp_other_ports", "restricted_rudp", "restricted_dns", "cdn_wss"),
                new ArrayList<>(((Map<String, Object>) auto.get("lanes")).keySet()));
    }
}
