/*
 * Builds the capability map that tells an automatic plan what this host can run: limits for each
 * lane with candidate connection counts, plus CPU reporting settings. map assembles a fixed lane
 * table by calling buildLaneSpec for each AutoLane wire name. buildLaneSpec derives each lane's
 * candidates from CONNECTION_STEPS, capped at that lane's connection limit.
 */
package vn.lanriza.softether.plan;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;

import kotlin.Pair;


import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidAutoCaps {
    public static final AndroidAutoCaps INSTANCE = new AndroidAutoCaps();
    /**
     * Connection counts to offer as candidates; buildLaneSpec drops any step above a lane's
     * maximum.
     */
    public static final List<Integer> CONNECTION_STEPS = CollectionsKt.listOf(new Integer[]{1, 2, 4, 8, 16, 32});

    public final Map<String, Object> map(long engineBuild, boolean thermalPowerSave) {
        // The engine build is stored as given, and thermalPowerSave feeds
        // thermalPressure, while powerSave is always true. Both TCP lanes allow 32 connections
        // with qos and udpAccel. The restricted RUDP and DNS lanes get one interval-style
        // candidate without qos. The CDN WSS lane allows 4 connections with qos but no udpAccel.
        return MapsKt.mapOf(new Pair("planExecutor", "host"), new Pair("engineBuild", Long.valueOf(engineBuild)), new Pair("lanes", MapsKt.mapOf(new Pair(AutoLane.TCP_PRIMARY.getWire(), buildLaneSpec(32, true, true, false)), new Pair(AutoLane.TCP_OTHER_PORTS.getWire(), buildLaneSpec(32, true, true, false)), new Pair(AutoLane.RESTRICTED_RUDP.getWire(), buildLaneSpec(1, false, true, true)), new Pair(AutoLane.RESTRICTED_DNS.getWire(), buildLaneSpec(1, false, true, true)), new Pair(AutoLane.CDN_WSS.getWire(), buildLaneSpec(4, true, false, false)))), new Pair("cpu", MapsKt.mapOf(new Pair("scope", "appAndVpn"), new Pair("unit", "cpuSeconds"), new Pair("systemLoad", false), new Pair("thread", false), new Pair("thermalPressure", Boolean.valueOf(thermalPowerSave)), new Pair("powerSave", true))));
    }

    public static LinkedHashMap<String, Object> buildLaneSpec(int maxConnections, boolean qosCap, boolean udpAccelCap, boolean interval) {
        List candidates;
        Pair[] entries = new Pair[6];
        entries[0] = new Pair("supported", true);
        entries[1] = new Pair("maxConnections", Long.valueOf(maxConnections));
        // Interval lanes get a single candidate, count 1 without half, whatever maxConnections is.
        if (interval) {
            candidates = CollectionsKt.listOf(MapsKt.mapOf(new Pair("count", 1L), new Pair("half", false)));
        } else {
            ArrayList list = new ArrayList(10);
            for (int count : CONNECTION_STEPS) {
                // A maxConnections below 1 admits no step, which leaves the list empty.
                if (count <= maxConnections) {
                    list.add(MapsKt.mapOf(new Pair("count", Long.valueOf(count)), new Pair("half", false)));
                    // Counts of 4 and above also get a half variant, so a maximum of 4 yields 1,
                    // 2, 4 and 4-half, and 32 yields ten candidates.
                    if (count >= 4) {
                        list.add(MapsKt.mapOf(new Pair("count", Long.valueOf(count)), new Pair("half", true)));
                    }
                }
            }
            // Freeze the builder; an empty result becomes the shared empty list.
            candidates = CollectionsKt.toList(list);
        }
        entries[2] = new Pair("candidates", candidates);
        entries[3] = new Pair("qos", Boolean.valueOf(qosCap));
        entries[4] = new Pair("udpAccel", Boolean.valueOf(udpAccelCap));
        // The interval entry is always false here; the interval argument only shapes the candidate
        // list.
        entries[5] = new Pair("interval", false);
        return MapsKt.linkedMapOf(entries);
    }
}
