/*
 * Turns a loosely typed start request map into an EngineRequest in a single pass of fromMap. Each
 * key is read with instanceof checks, so an optional value of the wrong type is treated the same
 * as an absent one. Only the seven server and account fields go through requireString and
 * requireInt, which throw; everything else falls back to null, false, 0 or an empty list. The
 * value "cdnws" for transport skips the server endpoint, transport and R-UDP port sections and
 * takes the CDN path. A decoded autoPlan also turns on the CDN sections, but the other sections
 * are still read.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import vn.lanriza.softether.model.CdnEndpoint;
import vn.lanriza.softether.model.CdnLaneRules;
import vn.lanriza.softether.model.CdnRoute;
import vn.lanriza.softether.model.ConnectionConfig;
import vn.lanriza.softether.model.ServerEndpoint;
import vn.lanriza.softether.plan.AutoPlan;
import vn.lanriza.softether.plan.Wire;
import vn.lanriza.softether.util.SizeNegotiation;

/**
 * Parses an engine start request map into an {@link EngineRequest}.
 */
public final class ConfigParser {

    /**
     * Fails with IllegalArgumentException at the first missing required field, before any
     * endpoint, transport or CDN list is parsed; the map itself is only read.
     */
    public static EngineRequest fromMap(Map m) {
        // A single clock read is shared by the default SNI timestamp and the age check near the
        // end, so a fallback latched "now" is exactly 0 ms old there and keeps sniFallbackMode 2.
        long nowMs = System.currentTimeMillis();
        Intrinsics.checkNotNullParameter(m, "m");
        // A latched SNI fallback without its timestamp counts as latched now.
        long sniAt;
        // m.get returns null both for a missing key and for an explicit null value, so either one
        // leaves sniAt at 0.
        if (m.get("sniFallback") == null) {
            sniAt = 0L;
        } else {
            Object sniAtO = m.get("sniFallbackAt");
            sniAt = (sniAtO instanceof Number) ? ((Number) sniAtO).longValue() : nowMs;
        }
        // transport=="cdnws" forces the CDN path.
        boolean cdnRoutedTransport = Intrinsics.areEqual(m.get("transport"), "cdnws");
        AutoPlan autoPlan = m.containsKey("autoPlan")
                ? AutoPlan.Companion.decode(m.get("autoPlan"))
                : null;
        // usesCdn gates the cdnEndpoints, cdnEdgeIps and cdnRoute sections; with only an autoPlan,
        // server endpoints and transports are still parsed alongside the CDN data.
        boolean usesCdn = cdnRoutedTransport
                || autoPlan != null;
        // Required fields throw when absent or wrong-typed.
        String primaryHost = requireString("primaryHost", m);
        // requireInt keeps only the integer part of a Number, so 443.9 becomes port 443; no range
        // check is applied to the primary or fallback port here.
        int primaryPort = requireInt("primaryPort", m);
        String fallbackHost = requireString("fallbackHost", m);
        int fallbackPort = requireInt("fallbackPort", m);
        String username = requireString("username", m);
        String password = requireString("password", m);
        String hub = requireString("hub", m);
        Object proxyHostO = m.get("proxyHost");
        String proxyHost = (proxyHostO instanceof String) ? (String) proxyHostO : null;
        // A proxy port given as a string, such as "8080", is not converted and leaves proxyPort
        // null.
        Number proxyPortN = (Number) (m.get("proxyPort") instanceof Number
                ? m.get("proxyPort") : null);
        Integer proxyPort = proxyPortN != null ? proxyPortN.intValue() : null;
        Object proxyUserO = m.get("proxyUser");
        String proxyUser = (proxyUserO instanceof String) ? (String) proxyUserO : null;
        Object proxyPassO = m.get("proxyPass");
        String proxyPass = (proxyPassO instanceof String) ? (String) proxyPassO : null;
        Boolean killSwitchB = (Boolean) (m.get("killSwitch") instanceof Boolean
                ? m.get("killSwitch") : null);
        // An absent or non-Boolean killSwitch means false, unlike tuningAuto below, which stays
        // null.
        boolean killSwitch = killSwitchB != null ? killSwitchB : false;
        Iterable dnsIter = (Iterable) (m.get("dnsOverride") instanceof List
                ? m.get("dnsOverride") : null);
        ArrayList<String> dnsOverride = null;
        // Non-String entries are dropped, so a list holding only numbers yields an empty list
        // while a missing key yields null.
        if (dnsIter != null) {
            ArrayList<String> tmp = new ArrayList<>();
            for (Object o : dnsIter) {
                if (o instanceof String) tmp.add((String) o);
            }
            dnsOverride = tmp;
        }

        // Absent or wrong-typed tuning fields stay null; numeric knobs are clamped.
        Map tuningMap = (Map) (m.get("tuning") instanceof Map ? m.get("tuning") : null);
        EngineTuning tuning;
        if (tuningMap == null) {
            // tuning is never null; a missing or non-map "tuning" value gives an instance whose
            // five fields are all null.
            tuning = new EngineTuning(null, null, null, null, null);
        } else {
            // A knob given with the wrong type, such as "mtu": "1400", is left null; only Number
            // values go on to the calls carrying the bounds 1..32 and 500..1500.
            Number maxConnectionsN = (Number) (tuningMap.get("maxConnections") instanceof Number
                    ? tuningMap.get("maxConnections") : null);
            Integer maxConnections = maxConnectionsN != null
                    ? RangesKt.coerceIn(maxConnectionsN.intValue(), 1, 32) : null;
            Object halfConnectionO = tuningMap.get("halfConnection");
            Boolean halfConnection = (Boolean) (halfConnectionO instanceof Boolean ? halfConnectionO : null);
            Number mtuN = (Number) (tuningMap.get("mtu") instanceof Number ? tuningMap.get("mtu") : null);
            Integer mtu = mtuN != null ? Integer.valueOf(RangesKt.coerceIn(mtuN.intValue(), 500, 1500)) : null;
            Object udpAccelerationO = tuningMap.get("udpAcceleration");
            Boolean udpAcceleration = (Boolean) (udpAccelerationO instanceof Boolean ? udpAccelerationO : null);
            Object qosO = tuningMap.get("qos");
            Boolean qos = (Boolean) (qosO instanceof Boolean ? qosO : null);
            tuning = new EngineTuning(maxConnections, halfConnection, mtu, udpAcceleration, qos);
        }

        // Left null when absent or wrong-typed, so "not specified" stays distinct from an explicit
        // false.
        Boolean tuningAuto = (Boolean) (m.get("tuningAuto") instanceof Boolean
                ? m.get("tuningAuto") : null);

        // Optional TLS name overrides; blank means none.
        Object primaryTlsNameO = m.get("primaryTlsName");
        String primaryTlsName = (primaryTlsNameO instanceof String)
                ? (String) primaryTlsNameO : null;
        // An empty override is folded into null, so an empty string and a missing key look the
        // same in the request.
        if (primaryTlsName != null && primaryTlsName.length() <= 0) primaryTlsName = null;
        Object fallbackTlsNameO = m.get("fallbackTlsName");
        String fallbackTlsName = (fallbackTlsNameO instanceof String)
                ? (String) fallbackTlsNameO : null;
        if (fallbackTlsName != null && fallbackTlsName.length() <= 0) fallbackTlsName = null;

        // This one list value stands in for every list section that is skipped or whose key is
        // missing, including the input of the endpoints loop below.
        List emptyList = CollectionsKt.emptyList();

        // A routed CDN handoff carries no server endpoints. Otherwise each candidate needs
        // serverId, a non-cloud dial and tlsName, a port in 1..65535 and a known kind;
        // invalid candidates are skipped.
        List endpoints;
        if (cdnRoutedTransport) {
            endpoints = emptyList;
        } else {
            // Entries keep their input order and are neither de-duplicated nor capped; a non-map
            // entry or any failed check drops only that entry. For example, port 0 or 70000 fails
            // the range test, and a dial that isSoftEtherCloudHost accepts is skipped even if
            // every other field is valid.
            Object endpointsRaw = m.get("endpoints");
            Iterable endpointsIter = (endpointsRaw instanceof List) ? (List) endpointsRaw : emptyList;
            ArrayList<ServerEndpoint> acc = new ArrayList<>();
            for (Object o : endpointsIter) {
                Map mm = (Map) (o instanceof Map ? o : null);
                ServerEndpoint candidate = null;
                if (mm != null) {
                    String serverId = sStr(mm.get("serverId"));
                    if (serverId != null) {
                        String dial = sStr(mm.get("dial"));
                        // dial and tlsName must be non-empty strings, while serverId only has to
                        // be a String.
                        if (dial != null && dial.length() > 0
                                && !ServerEndpoint.CREATOR.isSoftEtherCloudHost(dial)) {
                            String tlsName = sStr(mm.get("tlsName"));
                            if (tlsName != null && tlsName.length() > 0
                                    && !ServerEndpoint.CREATOR.isSoftEtherCloudHost(tlsName)) {
                                Object portRaw = mm.get("port");
                                if (portRaw instanceof Number) {
                                    // intValue truncates, so port 443.5 is accepted here as 443,
                                    // unlike rudpPorts and the CDN ports, which reject fractional
                                    // numbers.
                                    int port = ((Number) portRaw).intValue();
                                    if (port >= 1 && port < 65536) {
                                        String kind = sStr(mm.get("kind"));
                                        if (kind != null && ServerEndpoint.CREATOR.getKINDS().contains(kind)) {
                                            candidate = new ServerEndpoint(serverId, dial, tlsName, port, kind);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (candidate != null) acc.add(candidate);
            }
            endpoints = acc;
        }

        // Only an explicit Boolean true sets restricted; a cdnws handoff always reports false,
        // whatever the map holds.
        boolean restricted = false;
        if (!cdnRoutedTransport) {
            if (m.get("restricted") instanceof Boolean) {
                Boolean restr = (Boolean) m.get("restricted");
                if (restr != null && restr) restricted = true;
            }
        }

        // A single known "transport" wins; otherwise the "transports" list is combined
        // into a TCP flag plus a bit mask of R-UDP variants.
        TransportSelection transports = null;
        // Transport "tcp" gives mask 0 with TCP on, and "rudp.udp" gives mask 1 with TCP off. An
        // unknown transport such as "quic" falls through to the list, where
        // ["tcp","rudp.dns","rudp.icmp"] gives TCP on with mask 2|4 = 6. A missing list, or one
        // with no recognised names, leaves transports null.
        if (!cdnRoutedTransport) {
            String transport = sStr(m.get("transport"));
            int single = transport != null ? rudpBit(transport) : 0;
            if (transport != null && transport.equals("tcp")) {
                transports = new TransportSelection(0, true);
            } else if (single != 0) {
                transports = new TransportSelection(single, false);
            } else {
                Object transportsRaw = m.get("transports");
                Iterable tIter = (transportsRaw instanceof List) ? (List) transportsRaw : null;
                if (tIter != null) {
                    ArrayList<String> names = new ArrayList<>();
                    for (Object t : tIter) {
                        if (t instanceof String) names.add((String) t);
                    }
                    // Repeated names are harmless, because OR-ing the same bit twice leaves the
                    // mask unchanged.
                    boolean tcp = names.contains("tcp");
                    int mask = 0;
                    for (String name : names) {
                        mask |= rudpBit(name);
                    }
                    if (tcp || mask != 0) {
                        transports = new TransportSelection(mask, tcp);
                    }
                }
            }
        }

        // Up to 8 distinct integral ports in 1..65535.
        List<Integer> rudpPorts;
        if (!cdnRoutedTransport) {
            Object rudpRaw = m.get("rudpPorts");
            ArrayList<Integer> acc = new ArrayList<>();
            Iterable rIter = (rudpRaw instanceof List) ? (List) rudpRaw : null;
            if (rIter != null) {
                for (Object e : rIter) {
                    Number n = (Number) (e instanceof Number ? e : null);
                    if (n == null) continue;
                    // Comparing the double with the truncated int rejects fractions: 443.0 passes,
                    // while 443.5 gives p = 443, so d != 443.0 and the entry is skipped.
                    double d = n.doubleValue();
                    int p = n.intValue();
                    if (d != (double) p || p < 1 || p > 65535) continue;
                    // Invalid and repeated values do not count toward the cap of 8, and entries
                    // after the eighth kept port are never read.
                    if (acc.contains(Integer.valueOf(p))) continue; // de-dup
                    acc.add(Integer.valueOf(p));
                    if (acc.size() == 8) break;
                }
                rudpPorts = acc;
            } else {
                rudpPorts = emptyList;
            }
        } else {
            rudpPorts = emptyList;
        }

        // Up to 4 CDN endpoints, one per serverId.
        List<CdnEndpoint> cdnEndpoints;
        // Each endpoint must pass these checks in order: a non-empty serverId and tlsName, at
        // least one host accepted by isHost, and at least one integral port accepted by isPort. It
        // also needs a path accepted by isPath and a valid token if one is present. The first
        // failed check drops the whole entry.
        if (usesCdn) {
            Object cdnRaw = m.get("cdnEndpoints");
            Iterable cIter = (cdnRaw instanceof List) ? (List) cdnRaw : null;
            ArrayList<CdnEndpoint> acc = new ArrayList<>();
            if (cIter != null) {
                for (Object e : cIter) {
                    Map em = (e instanceof Map) ? (Map) e : null;
                    CdnEndpoint ep = null;
                    if (em != null) {
                        String serverId = sStr(em.get("serverId"));
                        if (serverId != null && serverId.length() > 0) {
                            String tlsName = sStr(em.get("tlsName"));
                            if (tlsName != null && tlsName.length() > 0) {
                                List<String> hosts = null;
                                Iterable hRaw = (em.get("hosts") instanceof List) ? (List) em.get("hosts") : null;
                                if (hRaw != null) {
                                    ArrayList<String> hs = new ArrayList<>();
                                    for (Object h : hRaw) {
                                        String hv = sStr(h);
                                        if (hv != null && CdnLaneRules.INSTANCE.isHost(hv)) hs.add(hv);
                                    }
                                    List td = CollectionsKt.take(CollectionsKt.distinct(hs), 6);
                                    // An empty result makes hosts null, which drops the endpoint
                                    // instead of keeping one with no hosts; ports below follow the
                                    // same rule.
                                    hosts = td.isEmpty() ? null : td;
                                }
                                if (hosts != null) {
                                    List<Integer> ports = null;
                                    Iterable pRaw = (em.get("ports") instanceof List) ? (List) em.get("ports") : null;
                                    if (pRaw != null) {
                                        ArrayList<Integer> ps = new ArrayList<>();
                                        for (Object p : pRaw) {
                                            Integer pv = null;
                                            if (p instanceof Number) {
                                                int iv = ((Number) p).intValue();
                                                if (((Number) p).doubleValue() == (double) iv
                                                        && CdnLaneRules.INSTANCE.isPort(iv)) pv = Integer.valueOf(iv);
                                            }
                                            if (pv != null) ps.add(pv);
                                        }
                                        List td = CollectionsKt.take(CollectionsKt.distinct(ps), 4);
                                        ports = td.isEmpty() ? null : td;
                                    }
                                    if (ports != null) {
                                        String path = sStr(em.get("path"));
                                        if (path != null && CdnLaneRules.INSTANCE.isPath(path)) {
                                            // token: absent/blank == none (valid); a present invalid token
                                            // rejects the whole endpoint.
                                            String token = null;
                                            Object tRaw = em.get("token");
                                            boolean tokenOk = true;
                                            // A non-String token such as 5 is neither null nor
                                            // empty, so sStr returns null, tokenOk becomes false
                                            // and the endpoint is rejected.
                                            if (tRaw != null && !(tRaw instanceof String && ((String) tRaw).length() == 0)) {
                                                String tv = sStr(tRaw);
                                                if (tv != null && CdnLaneRules.INSTANCE.isToken(tv)) token = tv;
                                                else tokenOk = false;
                                            }
                                            if (tokenOk) ep = new CdnEndpoint(serverId, tlsName, hosts, ports, path, token);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first valid entry for a serverId wins; a later entry with the same
                    // serverId is discarded even if its hosts or ports differ.
                    if (ep != null) {
                        // De-dup by serverId so one server can't crowd the cap.
                        boolean dup = false;
                        if (!acc.isEmpty()) {
                            for (CdnEndpoint a : acc) {
                                if (Intrinsics.areEqual(a.getServerId(), ep.getServerId())) { dup = true; break; }
                            }
                        }
                        if (!dup) {
                            acc.add(ep);
                            // Reaching 4 ends the loop, so the remaining entries are never
                            // validated.
                            if (acc.size() == 4) break;
                        }
                    }
                }
                cdnEndpoints = acc;
            } else {
                cdnEndpoints = emptyList;
            }
        } else {
            cdnEndpoints = emptyList;
        }

        // Up to 10 distinct edge IP literals.
        List<String> cdnEdgeIps;
        if (usesCdn) {
            Object ipRaw = m.get("cdnEdgeIps");
            Iterable iIter = (ipRaw instanceof List) ? (List) ipRaw : null;
            ArrayList<String> acc = new ArrayList<>();
            if (iIter != null) {
                for (Object v : iIter) {
                    String s = sStr(v);
                    // acc.contains keeps only the first occurrence and preserves input order;
                    // after the tenth address, the rest of the list is ignored.
                    if (s != null && CdnLaneRules.INSTANCE.isIpLiteral(s) && !acc.contains(s)) {
                        acc.add(s);
                        if (acc.size() == 10) break;
                    }
                }
                cdnEdgeIps = acc;
            } else {
                cdnEdgeIps = emptyList;
            }
        } else {
            cdnEdgeIps = emptyList;
        }

        // host+port+serverId are required; `edge` optionally pins an IP literal
        // (absent/blank means none) and a present invalid edge rejects the whole route.
        CdnRoute cdnRoute;
        // cdnRoute stays null unless every check passes: a route with a valid host and serverId
        // but port 443.5, or port "443" as a string, yields null rather than an error.
        if (usesCdn) {
            Object rRaw = m.get("cdnRoute");
            Map rm = (rRaw instanceof Map) ? (Map) rRaw : null;
            cdnRoute = null;
            if (rm != null) {
                String host = sStr(rm.get("host"));
                if (host != null && CdnLaneRules.INSTANCE.isHost(host)) {
                    Integer port = null;
                    if (rm.get("port") instanceof Number) {
                        Number pn = (Number) rm.get("port");
                        int pv = pn.intValue();
                        if (pn.doubleValue() == (double) pv && CdnLaneRules.INSTANCE.isPort(pv)) port = pv;
                    }
                    if (port != null) {
                        String serverId = sStr(rm.get("serverId"));
                        if (serverId != null && serverId.length() > 0) {
                            String edge = null;
                            Object eRaw = rm.get("edge");
                            boolean edgeOk = true;
                            // An edge that is present but not a String, or a String that
                            // isIpLiteral rejects, clears edgeOk and drops the whole route; an
                            // empty string means no pinned edge.
                            if (eRaw != null && !(eRaw instanceof String && ((String) eRaw).length() == 0)) {
                                String ev = sStr(eRaw);
                                if (ev != null && CdnLaneRules.INSTANCE.isIpLiteral(ev)) edge = ev;
                                else edgeOk = false;
                            }
                            if (edgeOk) {
                                cdnRoute = new CdnRoute(host, edge, port, serverId);
                            }
                        }
                    }
                }
            }
        } else cdnRoute = null;

        // accountScope is derived only when a plan was decoded, so a cdnws request without a plan
        // leaves it null.
        String accountScope = autoPlan != null
                ? Wire.INSTANCE.scope(m.get("accountScope"))
                : null;
        // No SNI fallback on a routed CDN handoff without a plan. A latched fallback (2) whose
        // timestamp is older than a day, or lies in the future, is downgraded to 1.
        int sniFallbackMode;
        // With sniFallback resolving to 2 and a timestamp 90,000,000 ms old, the age exceeds
        // 86,400,000 ms, so sniFallbackMode becomes 1, as for a timestamp 1 ms in the future.
        // Other results of sniFallbackOf pass through unchanged.
        if (cdnRoutedTransport && autoPlan == null) {
            sniFallbackMode = 0;
        } else {
            sniFallbackMode = ConnectionConfig.CREATOR.sniFallbackOf(m.get("sniFallback"));
            if (sniFallbackMode == 2 && (nowMs - sniAt >= 86400000L || sniAt > nowMs)) {
                sniFallbackMode = 1;
            }
        }
        // sizeSeeds are read on every path, including a cdnws handoff.
        SizeNegotiation.Seeds sizeSeeds = SizeNegotiation.Seeds.Companion.fromRequest(m.get("sizeSeeds"));
        // Arguments are positional, so their order must match the EngineRequest constructor
        // exactly; sniAt is passed even when sniFallbackMode was forced to 0.
        return new EngineRequest(
                primaryHost, primaryPort, fallbackHost, fallbackPort,
                username, password, hub,
                proxyHost, proxyPort, proxyUser, proxyPass,
                killSwitch,
                dnsOverride,
                tuning,
                tuningAuto,
                primaryTlsName,
                fallbackTlsName,
                endpoints,
                restricted,
                transports,
                rudpPorts,
                cdnRoutedTransport,
                cdnEndpoints,
                cdnEdgeIps,
                cdnRoute,
                autoPlan,
                accountScope,
                sniFallbackMode,
                sniAt,
                sizeSeeds
        );
    }

    // Throws when the key is absent or its value is not a String.
    public static final String requireString(String key, Map m) {
        // A missing key and an explicit null both fail the instanceof test; an empty string passes
        // and is returned as is.
        Object o = m.get(key);
        String s = (o instanceof String) ? (String) o : null;
        if (s == null) throw new IllegalArgumentException("missing " + key);
        return s;
    }

    // Throws when the key is absent or its value is not a Number.
    public static final int requireInt(String key, Map m) {
        Object o = m.get(key);
        Number n = (Number) (o instanceof Number ? o : null);
        // Any Number subtype is accepted and narrowed by intValue, so 8443.7 returns 8443.
        if (n != null) return n.intValue();
        throw new IllegalArgumentException("missing " + key);
    }

    /**
     * Gives null for any non-String, so callers need one null check to cover both missing and
     * wrong-typed values.
     */
    private static String sStr(Object o) {
        return (o instanceof String) ? (String) o : null;
    }

    // R-UDP variant bit for a transport name, 0 when it is not one.
    private static int rudpBit(String name) {
        // The results are distinct single bits, so OR-ing several names in fromMap builds a mask
        // where each variant can be tested on its own; "tcp" maps to 0 and is handled separately
        // by the caller.
        switch (name) {
            case "rudp.udp":
                return 1;
            case "rudp.dns":
                return 2;
            case "rudp.icmp":
                return 4;
            default:
                return 0;
        }
    }

}
