/*
 * Tests the app's system and VPN channel methods as a Flutter caller would see them: most tests
 * build an AppHarness, which sets up MainActivity in Robolectric, passes each call through its
 * channels and steps the main looper until a reply comes back. Before calling, tests set device
 * state with Robolectric shadows: package features, connectivity, a sticky battery broadcast,
 * power saver, preferences or a created service. They then check the reply's value map, its error
 * code and message, or its notImplemented flag. The last two tests skip the channels and drive the
 * rotating engine file log and the network summarizer directly.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import app.context.NetworkSummarizer;
import io.flutter.host.AppHarness;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.log.RtFileLog;
import vn.lanriza.softether.log.RtLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private static final String VPN = "net.raldatia/vpn";
    private static final String SYS = "net.raldatia/system";

    /**
     * Builds a map from alternating key and value arguments, so expected replies read like
     * literals. An odd argument count throws ArrayIndexOutOfBoundsException on the last key, a
     * non-String key fails the cast, and a repeated key keeps its later value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void isTelevisionFollowsLeanback() {
        AppHarness h = new AppHarness();
        // The default Robolectric device lacks the leanback feature, so the first answer is false;
        // turning the feature on changes the next call's answer on the same harness.
        assertEquals(Boolean.FALSE, h.call(SYS, "isTelevision", null).value);
        shadowOf(h.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        assertEquals(Boolean.TRUE, h.call(SYS, "isTelevision", null).value);
    }

    @Test
    public void deviceInfoKeepsItsInstallId() {
        AppHarness h = new AppHarness();
        Map<?, ?> first = (Map<?, ?>) h.call(SYS, "deviceInfo", null).value;
        assertEquals(1L, first.get("version"));
        assertEquals("Phone", first.get("deviceFamily"));
        assertNotNull(first.get("installId"));
        // A second call on the same harness must return the same installId, so the id persists
        // between calls instead of being made fresh each time.
        assertEquals(first.get("installId"), ((Map<?, ?>) h.call(SYS, "deviceInfo", null).value).get("installId"));
    }

    @Test
    public void networkMeteredReportsTheValidatedUnderlyingNetwork() {
        AppHarness h = new AppHarness();
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            // Every shadow network gets capabilities: wifi gets internet, validated and
            // not-metered, and every other network is treated as cellular with internet only.
            boolean wifi = cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI;
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // the active one is cellular and not validated; wifi is validated and unmetered
            if (wifi) {
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            shadowOf(cm).setNetworkCapabilities(n, caps);
        }
        // Turning on background restriction is what the reply reports as dataSaver true.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        Map<?, ?> m = (Map<?, ?>) h.call(SYS, "networkMetered", null).value;
        // Wifi must be chosen even though the active network is cellular, because it is the only
        // validated one; metered false then comes from its NOT_METERED capability.
        assertEquals("wifi", m.get("transport"));
        assertEquals(Boolean.FALSE, m.get("metered"));
        assertEquals(Boolean.TRUE, m.get("validated"));
        assertEquals(Boolean.TRUE, m.get("dataSaver"));
        assertEquals(1L, m.get("version"));
    }

    @Test
    public void linkQualityWithoutANetworkIsNone() {
        AppHarness h = new AppHarness();
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        // Removing every shadow network leaves nothing to measure, and the reply falls back to
        // kind none.
        for (Network n : cm.getAllNetworks()) shadowOf(cm).removeNetwork(n);
        Map<?, ?> none = (Map<?, ?>) h.call(SYS, "linkQuality", null).value;
        assertEquals("none", none.get("kind"));
    }

    @Test
    public void devicePowerReadsBatteryAndPowerSaver() {
        AppHarness h = new AppHarness();
        // Level 45 on a scale of 50 must come back as a percentage: 45 * 100 / 50 = 90. Plugged 0
        // means no charger, so onMains is false.
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_PRESENT, true));
        shadowOf(h.app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Map<?, ?> m = (Map<?, ?>) h.call(SYS, "devicePower", null).value;
        assertEquals(90, m.get("batteryLevel"));
        assertEquals(Boolean.TRUE, m.get("batteryPresent"));
        assertEquals(Boolean.FALSE, m.get("onMains"));
        assertEquals("powerSaver", m.get("powerProfile"));
        // The caps map is separate from the values: all three flags are true here even though
        // onMains itself is false.
        assertEquals(map("battery", true, "onMains", true, "powerProfile", true), m.get("caps"));
    }

    @Test
    public void openVpnSettingsOpensThePanelOrAnswersUnsupported() {
        AppHarness h = new AppHarness();
        AppHarness.Reply opened = h.call(SYS, "openVpnSettings", null);
        // A null code means a success reply, and Robolectric records the intent the activity
        // started, so its action can be checked.
        assertNull(opened.code);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(h.activity).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the method has to turn that into the unsupported error
        // with its message.
        shadowOf(h.app).checkActivities(true);
        AppHarness.Reply missing = h.call(SYS, "openVpnSettings", null);
        assertEquals("unsupported", missing.code);
        assertEquals("No VPN settings screen on this device", missing.message);
    }

    @Test
    public void currentStatusAnswersTheLastPublishedStatus() {
        AppHarness h = new AppHarness();
        // publishError is static and records the last status; currentStatus reads it back as state
        // error with the same code and message.
        TunnelController.publishError("server_unreachable", "no route");
        Map<?, ?> status = (Map<?, ?>) h.call(VPN, "currentStatus", null).value;
        assertEquals("error", status.get("state"));
        assertEquals("server_unreachable", status.get("errorCode"));
        assertEquals("no route", status.get("errorMessage"));
    }

    @Test
    public void debugBreakTunnelIsNotImplemented() {
        // The harness marks a reply notImplemented when the channel's reply envelope is null.
        assertTrue(new AppHarness().call(VPN, "debugBreakTunnel", null).notImplemented);
    }

    @Test
    public void autoIntentAndJournalWithoutAPlan() {
        AppHarness h = new AppHarness();
        // With no plan set, autoIntent reports active false but still carries a hostEpoch, and
        // autoJournal has to return that same epoch.
        Map<?, ?> intent = (Map<?, ?>) h.call(VPN, "autoIntent", null).value;
        assertNotNull(intent.get("hostEpoch"));
        assertEquals(Boolean.FALSE, intent.get("active"));
        Map<?, ?> journal = (Map<?, ?>) h.call(VPN, "autoJournal", map("limit", 5L)).value;
        assertEquals(intent.get("hostEpoch"), journal.get("hostEpoch"));
        assertTrue(journal.get("entries") instanceof List);
        assertTrue(journal.get("more") instanceof Boolean);
    }

    @Test
    public void capabilitiesListTuningKeysAndAutoPlan() {
        AppHarness h = new AppHarness();
        List<?> caps = (List<?>) h.call(VPN, "capabilities", null).value;
        assertTrue(caps.containsAll(EngineHelpers.tuningKeys));
        assertTrue(caps.contains("autoPlanV1"));
        Object last = caps.get(caps.size() - 1);
        // Passing the last element as the failure message shows what ended the list when it is not
        // a map holding an autoCapsV1 map.
        assertTrue(String.valueOf(last), last instanceof Map && ((Map<?, ?>) last).get("autoCapsV1") instanceof Map);
    }

    /**
     * Returns the data of the first section whose source matches, decoded as UTF-8, or null when
     * there is none; a missing section therefore fails the caller with a NullPointerException.
     */
    static String section(List<?> sections, String source) {
        for (Object o : sections) {
            Map<?, ?> s = (Map<?, ?>) o;
            if (source.equals(s.get("source"))) return new String((byte[]) s.get("data"), StandardCharsets.UTF_8);
        }
        return null;
    }

    @Test
    public void readLogsGivesEngineLogAndLogcat() {
        AppHarness h = new AppHarness();
        RtLog.INSTANCE.i("ReadLogsTest", "engine side line");
        // This line goes through android.util.Log, which Robolectric's ShadowLog captures; the
        // harness sets its time supplier to UTC, which gives the +0000 in the pattern.
        Log.i("ReadLogsTest", "logcat side line");
        List<?> sections = (List<?>) h.call(VPN, "readLogs", null).value;
        assertTrue(section(sections, "engine").contains("INFO  ReadLogsTest: engine side line\n"));
        String logcat = section(sections, "logcat");
        assertTrue(logcat, logcat.matches("(?s).*\\n[0-9-]+ [0-9:.]+ \\+0000 " + android.os.Process.myPid() + " \\d+ I ReadLogsTest: logcat side line\\n.*"));
    }

    @Test
    public void readLogsSourcesAndCapAtALineBoundary() {
        AppHarness h = new AppHarness();
        // Each engine line is longer than a third of 60 bytes, so the 60-byte cap can hold at most
        // the last line.
        for (int i = 0; i < 5; i++) RtLog.INSTANCE.i("CapTest", "line number " + i);
        List<?> only = (List<?>) h.call(VPN, "readLogs", map("sources", Arrays.asList("engine", "bogus"),
                "cap", map("engine", 60L))).value;
        // The unknown source is skipped instead of failing the call, so only the engine section
        // remains.
        assertEquals(1, only.size());
        Map<?, ?> engine = (Map<?, ?>) only.get(0);
        assertEquals("engine.log", engine.get("name"));
        // Truncated is true because the cap dropped the earlier lines.
        assertEquals(Boolean.TRUE, engine.get("truncated"));
        String tail = section(only, "engine");
        // The tail has to be exactly one whole line beginning with its date, so the cut falls on a
        // line boundary and never inside a line.
        assertTrue(tail, tail.matches("\\d{4}-\\d\\d-\\d\\d [^\\n]* CapTest: line number 4\\n"));
        // A request naming only unknown sources gets an empty list, not an error.
        assertEquals(Collections.emptyList(), h.call(VPN, "readLogs", map("sources", Arrays.asList("bogus"))).value);
    }

    @Test
    public void mtuProbeModes() {
        AppHarness h = new AppHarness();
        assertTrue(h.call(VPN, "mtuProbe", map("mode", "renegotiate")).value instanceof Map);
        // Tunnel mode with no size is a bad_request error reply; with a size but no tunnel up, the
        // call succeeds and the failure is in the outcome and reason fields.
        AppHarness.Reply noSize = h.call(VPN, "mtuProbe", map("mode", "tunnel"));
        assertEquals("bad_request", noSize.code);
        assertEquals("size required", noSize.message);
        Map<?, ?> down = (Map<?, ?>) h.call(VPN, "mtuProbe", map("mode", "tunnel", "size", 1400L)).value;
        assertEquals("unsupported", down.get("outcome"));
        assertEquals("the tunnel is not up", down.get("reason"));
        // An unknown mode gets notImplemented, not an error.
        assertTrue(h.call(VPN, "mtuProbe", map("mode", "sideways")).notImplemented);
    }

    @Test
    public void clearKillSwitchHoldClearsTheMarkerUnlessABlockIsHeld() {
        AppHarness h = new AppHarness();
        SharedPreferences prefs = h.app.getSharedPreferences("rt_kill_switch", Context.MODE_PRIVATE);
        // Creating the service this way lets the test set blockHeld directly, without a
        // connection.
        ServiceController<SoftEtherVpnService> svc = Robolectric.buildService(SoftEtherVpnService.class).create();
        svc.get().blockHeld = true;
        prefs.edit().putString("held", "marker").commit();
        // While a block is held, the call still succeeds with null but leaves the held key in
        // place.
        assertNull(h.call(VPN, "clearKillSwitchHold", null).value);
        assertEquals("marker", prefs.getString("held", null));
        svc.get().blockHeld = false;
        svc.destroy();
        // With the block released and the service destroyed, the same call removes the held key.
        assertNull(h.call(VPN, "clearKillSwitchHold", null).value);
        assertFalse(prefs.contains("held"));
    }

    @Test
    public void statusChannelDeliversUntilCancelled() {
        AppHarness h = new AppHarness();
        TunnelController.publishError("a_code", "first");
        // The harness started listening on the status channel when it was built, so published
        // statuses arrive as events without any further setup.
        assertEquals("first", h.await(5000, e -> "a_code".equals(e.get("errorCode"))).get("errorMessage"));
        TunnelController.INSTANCE.publishState("disconnected", null, null);
        h.awaitState(5000, "disconnected");
        // Cancel on the status channel succeeds with no error code; after it, a status published
        // and 300 ms of looper time must add no event.
        assertNull(h.call("net.raldatia/vpn/status", "cancel", null).code);
        int seen = h.events.size();
        TunnelController.publishError("b_code", "after cancel");
        h.pump(300);
        assertEquals(seen, h.events.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void engineLogRotatesAndItsTailStartsAtALine() throws Exception {
        File dir = Files.createTempDirectory("rtlog").toFile();
        // The clock always returns 0, so format(0L, ...) below rebuilds the exact bytes each
        // append wrote.
        RtFileLog log = new RtFileLog(dir, 100L, () -> 0L);
        for (int i = 1; i <= 3; i++) log.append("INFO", "T", "line " + i + " of the rotation test", false);
        String line2 = RtFileLog.Companion.format(0L, "INFO", "T", "line 2 of the rotation test");
        String line3 = RtFileLog.Companion.format(0L, "INFO", "T", "line 3 of the rotation test");
        // a line is over half the 100-byte limit: each write moved the last one to engine.log.1
        Pair<byte[], Boolean> all = (Pair<byte[], Boolean>) log.onWriter(5000L, new LogTailTask(log, 1000, 0));
        assertEquals(line2 + line3, new String(all.getFirst(), StandardCharsets.UTF_8));
        assertEquals(Boolean.FALSE, all.getSecond());
        Pair<byte[], Boolean> cut = (Pair<byte[], Boolean>) log.onWriter(5000L, new LogTailTask(log, line3.length() + 5, 0));
        assertEquals(line3, new String(cut.getFirst(), StandardCharsets.UTF_8));
        assertEquals(Boolean.TRUE, cut.getSecond());
        // a tail holding no newline comes back as it is
        assertEquals("abc", new String(RtFileLog.Companion.tailAtLine("xyzabc".getBytes(StandardCharsets.UTF_8), 3), StandardCharsets.UTF_8));
    }

    /**
     * Builds a candidate from the five flags the ranking uses; the slot beside cellular gets its
     * negation, and the remaining slots are fixed at false or null.
     */
    private static NetworkCandidate net(boolean vpn, boolean internet, boolean validated, boolean cellular, boolean active) {
        return new NetworkCandidate(vpn, internet, validated, false, null, !cellular, cellular, false, active);
    }

    @Test
    public void networkSummaryRanksValidatedThenActiveThenNotCellular() {
        NetworkSummarizer s = NetworkSummarizer.INSTANCE;
        NetworkCandidate vpn = net(true, true, true, false, true);
        NetworkCandidate offline = net(false, false, true, false, true);
        NetworkCandidate cellActive = net(false, true, false, true, true);
        NetworkCandidate wifiIdle = net(false, true, false, false, false);
        NetworkCandidate cellIdle = net(false, true, false, true, false);
        // The VPN and the network without internet are left out, and none of the others is
        // validated, so the active cellular network wins over idle wifi.
        assertSame(cellActive, s.summarize(Arrays.asList(vpn, offline, wifiIdle, cellActive)));
        // Neither network is active, so the non-cellular one wins.
        assertSame(wifiIdle, s.summarize(Arrays.asList(cellIdle, wifiIdle)));
        // When only a VPN and a network without internet are offered, the summary is null.
        assertNull(s.summarize(Arrays.asList(vpn, offline)));
        // A null candidate gives a map with only the version; a cellular one reports metered true,
        // its validated flag and transport cellular.
        assertEquals(map("version", 1L), s.toMap(null, null));
        assertEquals(map("version", 1L, "metered", true, "validated", false, "transport", "cellular"), s.toMap(cellIdle, null));
    }
}
