/*
 * Plain unit checks of the plan layer beneath the auto-plan jobs, reusing AutoPlanJobsTest's plan
 * and stage builders. They cover AutoPlan.decode limits and its "reason at path" messages,
 * PlanHost.accept outcomes with intent sequencing, take and emit, PlanWalk's stage skips, attempt
 * splitting and time windows, StageClock allowances, and the PlanHost journal's cap of 100 with
 * cursor paging. setUp resets the PlanHost singleton, so every sequence number below counts from
 * that reset.
 */
package vn.lanriza.softether.plan;

import static org.junit.Assert.*;
import static vn.lanriza.softether.plan.AutoPlanJobsTest.plan;
import static vn.lanriza.softether.plan.AutoPlanJobsTest.stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

/** The plan rules the auto-plan jobs rest on: decoding, acceptance, stage skips, windows, the journal. */
@SuppressWarnings("unchecked")
public class PlanRulesTest {
    static final PlanHost HOST = PlanHost.INSTANCE;

    @Before
    public void setUp() {
        HOST.resetForTest();
    }

    static Map<String, Object> twoStages() {
        // Two stages in an allowed lane order; each failure case edits one field of a fresh copy.
        return plan(stage("a", "tcp_primary", 443), stage("b", "restricted_rudp", 443));
    }

    static Map<String, Object> at(Map<String, Object> plan, int stage) {
        return (Map<String, Object>) ((List<?>) plan.get("stages")).get(stage);
    }

    static Map<String, Object> target(Map<String, Object> plan, int stage) {
        return (Map<String, Object>) ((List<?>) at(plan, stage).get("targets")).get(0);
    }

    /** The decode failure of the plan after [change], as "reason at path". */
    static String failure(Map<String, Object> plan, Consumer<Map<String, Object>> change) {
        // The change runs before decode, so a null plan with a no-op change tests a non-map.
        // Reaching the throw means the plan decoded, which fails the test.
        change.accept(plan);
        try {
            AutoPlan.Companion.decode(plan);
        } catch (AutoPlanFormatException e) {
            return e.getMessage();
        }
        throw new AssertionError("decoded " + plan);
    }

    static AutoPlan decode(Map<String, Object> plan) {
        return AutoPlan.Companion.decode(plan);
    }

    static Map<String, Object> nested(int depth) {
        Map<String, Object> m = new HashMap<>();
        // Each pass wraps the previous map under x, so nested(d) is a chain of d x keys ending in
        // an empty map.
        for (int i = 0; i < depth; i++) m = new HashMap<>(Map.of("x", m));
        return m;
    }

    @Test
    public void decodeKeepsItsBoundsAndNamesTheFailingKey() {
        AutoPlan ok = decode(plan(stage("a", "tcp_primary", 443, 992), stage("b", "restricted_dns")));
        assertEquals(ok, decode((Map<String, Object>) (Map<?, ?>) ok.toMap()));
        assertEquals(List.of(443, 992), ok.getStages().get(0).getTargets().get(0).getPorts());
        Map<String, Object> fifteen = twoStages();
        fifteen.put("x", nested(14));
        // Placed under x, nested(14) makes a path of 15 x keys that still decodes. nested(15)
        // makes 16, which fails, and the message names the whole path.
        decode(fifteen);
        assertEquals("not_a_map", failure(null, p -> { }));
        assertEquals("invalid at " + String.join(".", java.util.Collections.nCopies(16, "x")), failure(twoStages(), p -> p.put("x", nested(15))));
        assertEquals("secret_key at stages[0].targets[0].Token", failure(twoStages(), p -> target(p, 0).put("Token", "x")));
        assertEquals("unsupported_schema at schemaVersion", failure(twoStages(), p -> p.put("schemaVersion", 2)));
        assertEquals("invalid at planId", failure(twoStages(), p -> p.put("planId", AutoPlanJobsTest.PLAN_ID.toUpperCase())));
        // An expiry more than 86_400_000 ms (one day) after issue is refused, and so is a
        // deadlineMs of 39_999.
        assertEquals("invalid at expiresAtMs", failure(twoStages(), p -> p.put("expiresAtMs", (Long) p.get("issuedAtMs") + 86_400_001L)));
        assertEquals("invalid at deadlineMs", failure(twoStages(), p -> p.put("deadlineMs", 39_999)));
        assertEquals("invalid at stages", failure(twoStages(), p -> p.put("stages", new ArrayList<>())));
        assertEquals("duplicate_stage at stages[1].stageId", failure(twoStages(), p -> at(p, 1).put("stageId", "a")));
        // A second tcp_primary after tcp_primary breaks lane order and gives stage_order. An
        // unknown lane gives invalid.
        assertEquals("stage_order at stages[1].lane", failure(twoStages(), p -> at(p, 1).put("lane", "tcp_primary")));
        assertEquals("invalid at stages[1].lane", failure(twoStages(), p -> at(p, 1).put("lane", "udp")));
        assertEquals("missing at stages[0].budgetMs", failure(twoStages(), p -> at(p, 0).remove("budgetMs")));
        assertEquals("invalid at stages[0].budgetMs", failure(twoStages(), p -> at(p, 0).put("budgetMs", 3_600_001)));
        assertEquals("invalid at stages[0].profile.count", failure(twoStages(), p -> ((Map<String, Object>) at(p, 0).get("profile")).put("count", 33)));
        assertEquals("invalid at stages[0].profile.mtu", failure(twoStages(), p -> ((Map<String, Object>) at(p, 0).get("profile")).put("mtu", 575)));
        assertEquals("invalid at stages[0].profile.half", failure(twoStages(), p -> ((Map<String, Object>) at(p, 0).get("profile")).put("half", true)));
        assertEquals("invalid at stages[0].targets[0].ports", failure(twoStages(), p -> target(p, 0).put("ports", List.of())));
        assertEquals("invalid at stages[0].targets[0].ports", failure(twoStages(), p -> target(p, 0).put("ports", List.of(443, 443))));
        assertEquals("invalid at stages[0].targets[0].ports", failure(twoStages(), p -> target(p, 0).put("ports", List.of(65536))));
        // restricted_dns takes no ports: with port 53 it fails at ports, while the same stage
        // without ports decodes above.
        assertEquals("invalid at stages[1].targets[0].ports", failure(plan(stage("a", "tcp_primary", 443), stage("b", "restricted_dns", 53)), p -> { }));
        assertEquals("invalid at stages[1].targets[0].dial", failure(plan(stage("a", "tcp_primary", 443), stage("b", "cdn_wss")),
                p -> target(p, 1).keySet().retainAll(Set.of("serverId", "dial"))));
    }

    @Test
    public void acceptAnswersTheFirstReasonOrARun() {
        long now = System.currentTimeMillis();
        Map<String, Object> cloud = twoStages();
        target(cloud, 0).put("tlsName", "vpn.softether.net");
        AutoPlan cloudPlan = decode(cloud);
        // Build 99 is below the builder's minEngineBuild of 100. At 102 it is the cloud tlsName
        // that refuses the plan.
        assertEquals(Map.of("rejected", Map.of("reason", "engine_too_old")), HOST.accept(cloudPlan, now, 99, false, false, null, 60_000, null).getFirst());
        assertEquals(Map.of("rejected", Map.of("reason", "bad_plan")), HOST.accept(cloudPlan, now, 102, false, false, null, 60_000, null).getFirst());
        AutoPlan plan = decode(twoStages());
        long expired = plan.getExpiresAtMs() + 60_000;
        AutoPlan rudp = decode(plan(stage("b", "restricted_rudp", 443)));
        assertEquals(Map.of("rejected", Map.of("reason", "plan_stale")),
                HOST.accept(rudp, rudp.getExpiresAtMs() + 60_000, 102, false, false, null, 60_000, null).getFirst());
        // Directory revision r2 differs from the plan's r1, which marks the run stale without
        // rejecting it.
        assertTrue(HOST.accept(plan, now, 102, false, false, null, 60_000, "r2").getSecond().getStale());
        // One millisecond before expiry both stages run. At expiry the run is stale, the
        // restricted_rudp stage b is dropped, and only a is left.
        assertEquals(2, HOST.accept(plan, expired - 1, 102, false, false, null, 60_000, null).getSecond().getToRun().size());
        PlanRun stale = HOST.accept(plan, expired, 102, false, false, null, 60_000, null).getSecond();
        assertTrue(stale.getStale());
        assertEquals(List.of("a"), stale.getToRun().stream().map(AutoStage::getStageId).toList());
        // The three rejections took no sequence number, so the three accepted runs took 1, 2 and
        // 3.
        assertEquals(3L, stale.getIntent().getSeq());
        // take hands a run out only for its own intent and only once; an intent with an older seq
        // gets null.
        assertNull(HOST.take(new HostIntent(HOST.getHostEpoch(), 1)));
        assertSame(stale, HOST.take(stale.getIntent()));
        assertNull(HOST.take(stale.getIntent()));
        assertTrue(HOST.emit(stale.getIntent(), Map.of("kind", "attemptStart")));
        assertEquals(1L, HOST.getLastEvent().get("eventSeq"));
        // stop advances the intent to seq 4 and returns it under stopped. Emits under the old
        // intent are then refused, and the host is inactive.
        Map<String, Object> stopped = (Map<String, Object>) HOST.stop().get("stopped");
        assertEquals(4L, ((Map<String, Object>) stopped.get("intent")).get("seq"));
        assertFalse(HOST.emit(stale.getIntent(), Map.of("kind", "attemptEnd")));
        assertEquals(false, HOST.currentIntentMap().get("active"));
    }

    @Test
    public void stagesAreSkippedAndSplitIntoAttempts() {
        Set<AutoLane> lanes = PlanWalk.INSTANCE.getSUPPORTED_LANES();
        // restricted_icmp is not among SUPPORTED_LANES. The flags skip rudp, dns and cdn_wss
        // stages as plan_stale, proxy and no_cdn_lane, while a TCP stage still runs with every
        // flag set against it.
        assertEquals("unsupported", PlanWalk.INSTANCE.stageSkip(AutoLane.RESTRICTED_ICMP, false, false, true, lanes));
        assertEquals("plan_stale", PlanWalk.INSTANCE.stageSkip(AutoLane.RESTRICTED_RUDP, true, false, true, lanes));
        assertEquals("proxy", PlanWalk.INSTANCE.stageSkip(AutoLane.RESTRICTED_DNS, false, true, true, lanes));
        assertEquals("no_cdn_lane", PlanWalk.INSTANCE.stageSkip(AutoLane.CDN_WSS, false, false, false, lanes));
        assertNull(PlanWalk.INSTANCE.stageSkip(AutoLane.CDN_WSS, false, false, true, lanes));
        assertNull(PlanWalk.INSTANCE.stageSkip(AutoLane.TCP_OTHER_PORTS, true, true, false, lanes));
        AutoPlan plan = decode(plan(stage("a", "tcp_primary", 443, 992), stage("b", "restricted_dns")));
        // A TCP stage becomes one attempt per port, in the listed order. A restricted_dns stage
        // becomes a single attempt with no port.
        List<PlanAttempt> tcp = PlanWalk.INSTANCE.stageAttempts(plan.getStages().get(0));
        assertEquals(List.of(443, 992), tcp.stream().map(PlanAttempt::getPort).toList());
        assertEquals(1, PlanWalk.INSTANCE.stageAttempts(plan.getStages().get(1)).size());
        assertNull(PlanWalk.INSTANCE.stageAttempts(plan.getStages().get(1)).get(0).getPort());
        assertTrue(PlanWalk.INSTANCE.isTerminal("auth_failed"));
        assertFalse(PlanWalk.INSTANCE.isTerminal("server_unreachable"));
        // A walk that ended exhausted is retried after a lost session; one that ended terminal is
        // not.
        assertTrue(PlanWalk.INSTANCE.retriesAfterLoss("exhausted"));
        assertFalse(PlanWalk.INSTANCE.retriesAfterLoss("terminal"));
    }

    @Test
    public void windowsShareTheStageBudget() {
        // A 9000 ms budget over 3 attempts with 500 gives 2666 ms each. Zero attempts get the
        // whole 9000, and 1000 ms over 3 leaves 0.
        assertEquals(2666L, PlanWalk.INSTANCE.attemptWaitMs(9000, 3, 500));
        assertEquals(9000L, PlanWalk.INSTANCE.attemptWaitMs(9000, 0, 500));
        assertEquals(0L, PlanWalk.INSTANCE.attemptWaitMs(1000, 3, 500));
        // The two flags choose among the three limits: neither gives 3000, the first alone gives
        // 8000, and both give 20000.
        assertEquals(3000L, PlanWalk.INSTANCE.cutLimitMs(false, false, 3000, 8000, 20000));
        assertEquals(8000L, PlanWalk.INSTANCE.cutLimitMs(true, false, 3000, 8000, 20000));
        assertEquals(20000L, PlanWalk.INSTANCE.cutLimitMs(true, true, 3000, 8000, 20000));
        // 900 ms shared by three stages gives s1 300 at time 0. After s2 spends 100 and 400 ms
        // pass with s1 and s2 left, s1 still gets 300.
        StageClock clock = new StageClock(900, 0, List.of("s1", "s2", "s3"), 10_000L);
        assertEquals(300L, clock.allowanceMs("s1", 0, Set.of("s1", "s2", "s3")));
        clock.spend("s2", 100);
        assertEquals(300L, clock.allowanceMs("s1", 400, Set.of("s1", "s2")));
        // The last argument caps the clock: 100 ms into a 600 cap leaves 500, not 800.
        assertEquals(500L, new StageClock(900, 0, List.of("s1"), 600L).remainingMs(100));
    }

    @Test
    public void theJournalKeepsAHundredAndPagesByCursor() {
        for (int i = 1; i <= 105; i++) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("n", i);
            // The null field must be dropped when the journal is read back.
            entry.put("dropped", null);
            HOST.journalAdd(entry);
        }
        Map<String, Object> all = HOST.journalRead(null);
        List<Map<String, Object>> entries = (List<Map<String, Object>>) all.get("entries");
        assertEquals(100, entries.size());
        // Only the newest 100 of the 105 entries are kept, so seqs 1 to 5 are gone and the first
        // entry has seq 6.
        assertEquals(6L, entries.get(0).get("seq"));
        assertFalse(entries.get(0).containsKey("dropped"));
        assertEquals(false, all.get("more"));
        // A limit of 101 still returns at most the 100 kept.
        assertEquals(100, ((List<?>) HOST.journalRead(Map.of("limit", 101)).get("entries")).size());
        Map<String, Object> page = HOST.journalRead(Map.of("limit", 30));
        assertEquals(true, page.get("more"));
        Map<String, Object> last = ((List<Map<String, Object>>) page.get("entries")).get(29);
        // A page of 30 starting at seq 6 ends at seq 35. The cursor after it returns the other 70
        // entries (36 to 105) with more false.
        assertEquals(35L, last.get("seq"));
        page = HOST.journalRead(Map.of("cursor", Map.of("hostEpoch", HOST.getHostEpoch(), "seq", 35)));
        assertEquals(70, ((List<?>) page.get("entries")).size());
        assertEquals(false, page.get("more"));
        // A cursor before the kept range (seq 3) or from another hostEpoch starts again from the
        // oldest entry and returns all 100.
        assertEquals(100, ((List<?>) HOST.journalRead(Map.of("cursor", Map.of("hostEpoch", HOST.getHostEpoch(), "seq", 3))).get("entries")).size());
        assertEquals(100, ((List<?>) HOST.journalRead(Map.of("cursor", Map.of("hostEpoch", "elsewhere", "seq", 50))).get("entries")).size());
    }
}
