/*
 * Converts dotted IPv4 strings to and from longs and finds the CIDR blocks that cover every IPv4
 * address except a given set. ipv4RoutesExcluding turns the excluded strings into a set of longs.
 * collectRoutes then halves the whole /0 space recursively, adding (dotted address, prefix length)
 * pairs to one shared output list and using INSTANCE to format each block.
 */
package vn.lanriza.softether.util;

import A1.d_2;

import B1.j_2;
import B1.k_2;
import B1.l_2;

import V1.g_2;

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
        for (Object part : g_2.t0(ip, new char[]{'.'}, 6)) {
            n = (n << 8) | Long.parseLong((String) part);
        }
        return n;
    }

    public final String longToIp(long n) {
        // Each octet is the address shifted right by 24, 16, 8 and 0 bits.
        return j_2.r0(k_2.h0(new Integer[]{24, 16, 8, 0}), ".", null, null,
                shift -> String.valueOf((n >> (Integer) shift) & 255), 30);
    }

    /**
  @return the IPv4 address space minus the given IPs, as (address, prefix length)
  pairs.
 */
    public final List<d_2> ipv4RoutesExcluding(List<String> excluded) {
        ArrayList<Long> excl = new ArrayList<>(l_2.j0(excluded));
        for (String ip : excluded) {
            excl.add(ipToLong(ip));
        }
        Set<Long> excl2 = j_2.B0(excl);
        ArrayList<d_2> out = new ArrayList<>();
        collectRoutes(excl2, out, 0, 0);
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
        out.add(new d_2(INSTANCE.longToIp(start), Integer.valueOf(prefix)));
    }
}
