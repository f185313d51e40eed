/*
 * Converts dotted IPv4 strings to and from longs and finds the CIDR blocks that cover every IPv4
 * address except a given set. ipv4RoutesExcluding turns the excluded strings into a set of longs.
 * collectRoutes then halves the whole /0 space recursively, adding (dotted address, prefix length)
 * pairs to one shared output list and using INSTANCE to format each block.
 */
package vn.lanriza.softether.util;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** CIDR arithmetic for routing the IPv4 address space around excluded addresses. */
public final class RouteMath {

    public static final RouteMath INSTANCE = new RouteMath();

    private RouteMath() {}

    public final long ipToLong(String ip) {
        long n = 0;
        for (Object part : StringsKt.split(ip, new char[]{'.'}, false, 0)) {
            n = (n << 8) | Long.parseLong((String) part);
        }
        return n;
    }

    public final String longToIp(long n) {
        // Each octet is the address shifted right by 24, 16, 8 and 0 bits.
        return CollectionsKt.joinToString(CollectionsKt.listOf(new Integer[]{24, 16, 8, 0}), ".", "", "", -1, "...",
                shift -> String.valueOf((n >> (Integer) shift) & 255));
    }

    /**
  @return the IPv4 address space minus the given IPs, as (address, prefix length)
  pairs.
 */
    public final List<Pair<String, Integer>> ipv4RoutesExcluding(List<String> excluded) {
        ArrayList<Long> excl = new ArrayList<>(excluded.size());
        for (String ip : excluded) {
            excl.add(ipToLong(ip));
        }
        Set<Long> excludedSet = CollectionsKt.toSet(excl);
        ArrayList<Pair<String, Integer>> out = new ArrayList<>();
        collectRoutes(excludedSet, out, 0, 0);
        return out;
    }

    /**
  Emits the smallest CIDR blocks covering [start, start+size) minus
  {@code excl}. Blocks with no excluded IP inside are emitted whole; blocks
  containing one are split in halves, and a /32 holding an excluded IP is dropped.
 */
    public static final void collectRoutes(Set excl, ArrayList out, long start, int prefix) {
        // The shift uses 1L so that prefix 0 gives 4294967296 without int overflow.
        long size = 1L << (32 - prefix);
        if (!excl.isEmpty()) {
            Iterator it = excl.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                long e = ((Number) it.next()).longValue();
                if (e >= start && e < start + size) {
                    if (prefix == 32) {
                        return;
                    }
                    collectRoutes(excl, out, start, prefix + 1);
                    collectRoutes(excl, out, start + size / 2, prefix + 1);
                    return;
                }
            }
        }
        out.add(new Pair(INSTANCE.longToIp(start), Integer.valueOf(prefix)));
    }
}
