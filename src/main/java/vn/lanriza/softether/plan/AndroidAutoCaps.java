/*
 * Builds the capability map that tells an automatic plan what this host can run: limits for each
 * lane with candidate connection counts, plus CPU reporting settings. map assembles a fixed lane
 * table by calling buildLaneSpec for each AutoLane wire name. buildLaneSpec derives each lane's
 * candidates from CONNECTION_STEPS, capped at that lane's connection limit.
 */
package vn.lanriza.softether.plan;

import collections.Lists;
import collections.MapUtil;

import com.google.android.gms.internal.play_billing.t0_2;

import tuples.KeyValuePair;

import builders.ListBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidAutoCaps {
    public static final AndroidAutoCaps INSTANCE = new AndroidAutoCaps();
    /**
     * Connection counts to offer as candidates; buildLaneSpec drops any step above a lane's
     * maximum.
     */
    public static final List<Integer> CONNECTION_STEPS = Lists.asList(new Integer[]{1, 2, 4, 8, 16, 32});

    public final Map<String, Object> map(long maxIntervalSeconds, boolean thermalPowerSave) {
        // maxIntervalSeconds is stored under engineBuild, and thermalPowerSave feeds
        // thermalPressure, while powerSave is always true. Both TCP lanes allow 32 connections
        // with qos and udpAccel. The restricted RUDP and DNS lanes get one interval-style
        // candidate without qos. The CDN WSS lane allows 4 connections with qos but no udpAccel.
        return MapUtil.mapOf(new KeyValuePair("planExecutor", "host"), new KeyValuePair("engineBuild", Long.valueOf(maxIntervalSeconds)), new KeyValuePair("lanes", MapUtil.mapOf(new KeyValuePair(AutoLane.TCP_PRIMARY.getWire(), buildLaneSpec(32, true, true, false)), new KeyValuePair(AutoLane.TCP_OTHER_PORTS.getWire(), buildLaneSpec(32, true, true, false)), new KeyValuePair(AutoLane.RESTRICTED_RUDP.getWire(), buildLaneSpec(1, false, true, true)), new KeyValuePair(AutoLane.RESTRICTED_DNS.getWire(), buildLaneSpec(1, false, true, true)), new KeyValuePair(AutoLane.CDN_WSS.getWire(), buildLaneSpec(4, true, false, false)))), new KeyValuePair("cpu", MapUtil.mapOf(new KeyValuePair("scope", "appAndVpn"), new KeyValuePair("unit", "cpuSeconds"), new KeyValuePair("systemLoad", false), new KeyValuePair("thread", false), new KeyValuePair("thermalPressure", Boolean.valueOf(thermalPowerSave)), new KeyValuePair("powerSave", true))));
    }

    public static LinkedHashMap<String, Object> buildLaneSpec(int maxConnections, boolean qosCap, boolean udpAccelCap, boolean interval) {
        List candidates;
        KeyValuePair[] pairArr = new KeyValuePair[6];
        pairArr[0] = new KeyValuePair("supported", true);
        pairArr[1] = new KeyValuePair("maxConnections", Long.valueOf(maxConnections));
        // Interval lanes get a single candidate, count 1 without half, whatever maxConnections is.
        if (interval) {
            candidates = t0_2.C(MapUtil.mapOf(new KeyValuePair("count", 1L), new KeyValuePair("half", false)));
        } else {
            ListBuilder list = new ListBuilder(10);
            for (Object step : CONNECTION_STEPS) {
                int count = ((Number) step).intValue();
                // A maxConnections below 1 admits no step, which leaves the list empty.
                if (count <= maxConnections) {
                    list.add(MapUtil.mapOf(new KeyValuePair("count", Long.valueOf(count)), new KeyValuePair("half", false)));
                    // Counts of 4 and above also get a half variant, so a maximum of 4 yields 1,
                    // 2, 4 and 4-half, and 32 yields ten candidates.
                    if (count >= 4) {
                        list.add(MapUtil.mapOf(new KeyValuePair("count", Long.valueOf(count)), new KeyValuePair("half", true)));
                    }
                }
            }
            // Freeze the builder; an empty result becomes the shared empty list.
            list.ensureMutable();
            list.readOnly = true;
            candidates = list.length > 0 ? list : ListBuilder.EMPTY;
        }
        pairArr[2] = new KeyValuePair("candidates", candidates);
        pairArr[3] = new KeyValuePair("qos", Boolean.valueOf(qosCap));
        pairArr[4] = new KeyValuePair("udpAccel", Boolean.valueOf(udpAccelCap));
        // The interval entry is always false here; the interval argument only shapes the candidate
        // list.
        pairArr[5] = new KeyValuePair("interval", false);
        return MapUtil.mapOf(pairArr);
    }
}
