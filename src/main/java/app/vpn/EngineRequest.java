/*
 * Holds the options for one VPN connection attempt in final fields: primary and fallback servers,
 * credentials, proxy, DNS override, tuning and explicit endpoints. It also holds either a cdnws
 * path or a direct transport choice. toOptions flattens the request into a nested key-value
 * structure and writes the cdnws branch or the direct-transport branch, never both. tlsNameFor
 * picks the TLS name that matches the host being dialled, and equals, hashCode and toString work
 * on values.
 */
package app.vpn;

import H1.s_2;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import vn.lanriza.softether.model.CdnEndpoint;
import vn.lanriza.softether.model.CdnRoute;
import vn.lanriza.softether.model.ServerEndpoint;

/**
 * VPN connect configuration.
 *
 * Transport mở qua:
 *  - `endpoints`.
 *  - `cdnws` + `cdnEndpoints` + `cdnEdgeIps` + `cdnRoute`.
 */
public final class EngineRequest {
    /**
     * primaryHost, fallbackHost, username, password and hub are dereferenced directly in equals
     * and hashCode, so they must be non-null.
     */
    public final String primaryHost;

    public final int primaryPort;

    public final String fallbackHost;

    public final int fallbackPort;

    public final String username;

    public final String password;

    public final String hub;

    public final String proxyHost;

    /**
     * Nullable; toOptions writes each proxy field only when it is set.
     */
    public final Integer proxyPort;

    public final String proxyUser;

    public final String proxyPass;

    public final boolean killSwitch;

    /**
     * Nullable; left out of the options when null.
     */
    public final ArrayList dnsOverride;

    /**
     * Must be non-null, because toOptions, equals and hashCode read it directly.
     */
    public final EngineTuning tuning;

    public final String primaryTlsName;

    public final String fallbackTlsName;

    /**
     * endpoints, rudpPorts, cdnEndpoints and cdnEdgeIps must be non-null because isEmpty and
     * equals are called on them; in toOptions an empty list means the key is left out.
     */
    public final List endpoints;

    public final boolean restricted;

    /**
     * Nullable, and read by toOptions only when cdnws is false.
     */
    public final TransportSelection transportSelect;

    public final List rudpPorts;

    /**
     * Chooses the branch in toOptions: true writes only the CDN fields, false writes only
     * restricted, transports and rudpPorts.
     */
    public final boolean cdnws;

    public final List cdnEndpoints;

    public final List cdnEdgeIps;

    public final CdnRoute cdnRoute;

    /**
     * Stores every argument as given, with no checks or copies, so any list passed in stays shared
     * with the caller.
     */
    public EngineRequest(final String primaryHost, final int primaryPort, final String fallbackHost, final int fallbackPort, final String username, final String password, final String hub, final String proxyHost, final Integer proxyPort, final String proxyUser, final String proxyPass, final boolean killSwitch, final ArrayList dnsOverride, final EngineTuning tuning, final String primaryTlsName, final String fallbackTlsName, final List endpoints, final boolean restricted, final TransportSelection transportSelect, final List rudpPorts, final boolean cdnws, final List cdnEndpoints, final List cdnEdgeIps, final CdnRoute cdnRoute) {
        this.primaryHost = primaryHost;
        this.primaryPort = primaryPort;
        this.fallbackHost = fallbackHost;
        this.fallbackPort = fallbackPort;
        this.username = username;
        this.password = password;
        this.hub = hub;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.killSwitch = killSwitch;
        this.dnsOverride = dnsOverride;
        this.tuning = tuning;
        this.primaryTlsName = primaryTlsName;
        this.fallbackTlsName = fallbackTlsName;
        this.endpoints = endpoints;
        this.restricted = restricted;
        this.transportSelect = transportSelect;
        this.rudpPorts = rudpPorts;
        this.cdnws = cdnws;
        this.cdnEndpoints = cdnEndpoints;
        this.cdnEdgeIps = cdnEdgeIps;
        this.cdnRoute = cdnRoute;
    }

    /**
     * TLS name theo host vừa dial (primary ↔ primaryTlsName,
     * fallback ↔ fallbackTlsName). Host lạ hoặc name null → `""`.
     */
    public String tlsNameFor(final String host) {
        // A null host throws here, before any lookup.
        Intrinsics.checkNotNullParameter(host, "host");
        String name;
        // The primary host is tested first, so when the two hosts are equal primaryTlsName wins.
        // Example: with primary a and fallback b, tlsNameFor(b) returns fallbackTlsName, or "" if
        // that is null.
        if (host.equals(primaryHost)) {
            name = primaryTlsName;
        } else if (host.equals(fallbackHost)) {
            name = fallbackTlsName;
        } else {
            name = null;
        }
        return name == null ? "" : name;
    }

    /**
     * Options map for this request; null or empty fields are left out.
     */
    public I1.c_2 toOptions() {
        // Keys are added in a fixed order. The connection fields and killSwitch are always
        // written; the optional fields are written only when present.
        final I1.c_2 m = new I1.c_2(8);
        m.put("primaryHost", primaryHost);
        m.put("primaryPort", primaryPort);
        m.put("fallbackHost", fallbackHost);
        m.put("fallbackPort", fallbackPort);
        m.put("username", username);
        m.put("password", password);
        m.put("hub", hub);
        if (proxyHost != null) m.put("proxyHost", proxyHost);
        if (proxyPort != null) m.put("proxyPort", proxyPort);
        if (proxyUser != null) m.put("proxyUser", proxyUser);
        if (proxyPass != null) m.put("proxyPass", proxyPass);
        m.put("killSwitch", killSwitch);
        if (dnsOverride != null) m.put("dnsOverride", dnsOverride);
        // Tuning values go into their own nested entry, and each is added only if it is non-null.
        final I1.c_2 t = new I1.c_2(8);
        if (tuning.maxConnections != null) t.put("maxConnections", tuning.maxConnections);
        if (tuning.halfConnection != null) t.put("halfConnection", tuning.halfConnection);
        if (tuning.mtu != null) t.put("mtu", tuning.mtu);
        if (tuning.udpAcceleration != null) t.put("udpAcceleration", tuning.udpAcceleration);
        if (tuning.qos != null) t.put("qos", tuning.qos);
        I1.c_2 tm = s_2.i0(t);
        // When the result of s_2.i0 on the tuning entries is empty, no tuning key is written at
        // all.
        if (tm.isEmpty()) tm = null;
        if (tm != null) m.put("tuning", tm);
        if (primaryTlsName != null) m.put("primaryTlsName", primaryTlsName);
        if (fallbackTlsName != null) m.put("fallbackTlsName", fallbackTlsName);
        List endpoints = this.endpoints;
        // An empty endpoints list is treated like an absent one, so no endpoints key is written.
        if (endpoints.isEmpty()) endpoints = null;
        if (endpoints != null) {
            final ArrayList endpointList = new ArrayList<>(H1.j_2.a0(endpoints));
            for (final Object item : endpoints) {
                final ServerEndpoint e = (ServerEndpoint) item;
                // Each endpoint becomes one entry with five fields read from its getters.
                endpointList.add(s_2.l0(
                        new G1.b_2("serverId", e.getServerId()),
                        new G1.b_2("dial", e.getDial()),
                        new G1.b_2("tlsName", e.getTlsName()),
                        new G1.b_2("port", e.getPort()),
                        new G1.b_2("kind", e.getKind())));
            }
            m.put("endpoints", (List) (endpointList));
        }
        // When this is true, restricted, transportSelect and rudpPorts are ignored. When it is
        // false, cdnEndpoints, cdnEdgeIps and cdnRoute are ignored.
        if (this.cdnws) {
            m.put("transport", "cdnws");
            List cdnEndpoints = this.cdnEndpoints;
            if (cdnEndpoints.isEmpty()) cdnEndpoints = null;
            if (cdnEndpoints != null) {
                final ArrayList cdnList = new ArrayList<>(H1.j_2.a0(cdnEndpoints));
                for (final Object item : cdnEndpoints) {
                    final CdnEndpoint c = (CdnEndpoint) item;
                    final I1.c_2 e = new I1.c_2(8);
                    e.put("serverId", (Object) c.getServerId());
                    e.put("tlsName", (Object) c.getTlsName());
                    e.put("hosts", (Object) c.getHosts());
                    e.put("ports", (Object) c.getPorts());
                    e.put("path", (Object) c.getPath());
                    final String token = c.getToken();
                    // The token key appears only for endpoints that have a token.
                    if (token != null) {
                        e.put("token", (Object) token);
                    }
                    cdnList.add(s_2.i0(e));
                }
                m.put("cdnEndpoints", (List) (cdnList));
            }
            List cdnEdgeIps = this.cdnEdgeIps;
            if (cdnEdgeIps.isEmpty()) cdnEdgeIps = null;
            if (cdnEdgeIps != null) m.put("cdnEdgeIps", (List) (cdnEdgeIps));
            final CdnRoute cr = this.cdnRoute;
            // A null route writes no cdnRoute key; inside a route, edge is likewise written only
            // when it is non-null.
            if (cr != null) {
                final I1.c_2 e = new I1.c_2(8);
                e.put("host", (Object) cr.getHost());
                final String edge = cr.getEdge();
                if (edge != null) {
                    e.put("edge", (Object) edge);
                }
                e.put("port", (Object) cr.getPort());
                e.put("serverId", (Object) cr.getServerId());
                m.put("cdnRoute", s_2.i0(e));
            }
        } else {
            // restricted is written only when true; false leaves the key out.
            if (restricted) {
                m.put("restricted", Boolean.TRUE);
            }
            if (transportSelect != null) {
                // Names go in a fixed order: tcp first, then the R-UDP modes by bit value.
                // Example: tcp true with raceModes 5 gives [tcp, rudp.udp, rudp.icmp]. Bits above
                // 4 are ignored, and tcp false with raceModes 0 still writes an empty transports
                // list.
                final ArrayList names = new ArrayList<>();
                if (transportSelect.tcp) names.add("tcp");
                if ((transportSelect.raceModes & 0x01) != 0) names.add("rudp.udp");
                if ((transportSelect.raceModes & 0x02) != 0) names.add("rudp.dns");
                if ((transportSelect.raceModes & 0x04) != 0) names.add("rudp.icmp");
                m.put("transports", (List) (names));
            }
            List rudp = rudpPorts;
            // An empty rudpPorts list is left out, like the other empty lists.
            if (rudp.isEmpty()) rudp = null;
            if (rudp != null) m.put("rudpPorts", (List) (rudp));
        }
        // The top-level map goes through s_2.i0 before it is returned, as the nested maps do.
        return s_2.i0(m);
    }

    @Override
    public boolean equals(final Object o) {
        // Compares every field in declaration order. Fields that must be non-null use equals
        // directly, and nullable ones use Intrinsics.areEqual, which counts two nulls as equal.
        if (this != o) {
            if (o instanceof EngineRequest) {
                final EngineRequest other = (EngineRequest) o;
                final String primaryHost = other.primaryHost;
                if (!this.primaryHost.equals(primaryHost)) return false;
                if (this.primaryPort != other.primaryPort) return false;
                if (!fallbackHost.equals(other.fallbackHost)) return false;
                if (this.fallbackPort != other.fallbackPort) return false;
                if (!username.equals(other.username)) return false;
                if (!password.equals(other.password)) return false;
                if (!hub.equals(other.hub)) return false;
                if (!Intrinsics.areEqual(proxyHost, other.proxyHost)) return false;
                if (!Intrinsics.areEqual(proxyPort, other.proxyPort)) return false;
                if (!Intrinsics.areEqual(proxyUser, other.proxyUser)) return false;
                if (!Intrinsics.areEqual(proxyPass, other.proxyPass)) return false;
                if (this.killSwitch != other.killSwitch) return false;
                if (!Intrinsics.areEqual(dnsOverride, other.dnsOverride)) return false;
                if (!tuning.equals(other.tuning)) return false;
                if (!Intrinsics.areEqual(primaryTlsName, other.primaryTlsName)) return false;
                if (!Intrinsics.areEqual(fallbackTlsName, other.fallbackTlsName)) return false;
                if (!endpoints.equals(other.endpoints)) return false;
                if (this.restricted != other.restricted) return false;
                if (!Intrinsics.areEqual(transportSelect, other.transportSelect)) return false;
                if (!rudpPorts.equals(other.rudpPorts)) return false;
                if (this.cdnws != other.cdnws) return false;
                if (!cdnEndpoints.equals(other.cdnEndpoints)) return false;
                if (!cdnEdgeIps.equals(other.cdnEdgeIps)) return false;
                if (!Intrinsics.areEqual(cdnRoute, other.cdnRoute)) return false;
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals with the multiplier 31, hashing a null field as 0, so
        // equal requests give equal hashes.
        int result = this.primaryHost.hashCode();
        result = 31 * result + this.primaryPort;
        result = 31 * result + this.fallbackHost.hashCode();
        result = 31 * result + this.fallbackPort;
        result = 31 * result + this.username.hashCode();
        result = 31 * result + this.password.hashCode();
        result = 31 * result + this.hub.hashCode();
        final String proxyHost = this.proxyHost;
        result = 31 * result + (proxyHost == null ? 0 : proxyHost.hashCode());
        result = 31 * result + (proxyPort == null ? 0 : proxyPort.hashCode());
        final String proxyUser = this.proxyUser;
        result = 31 * result + (proxyUser == null ? 0 : proxyUser.hashCode());
        final String proxyPass = this.proxyPass;
        result = 31 * result + (proxyPass == null ? 0 : proxyPass.hashCode());
        result = 31 * result + Boolean.hashCode(this.killSwitch);
        result = 31 * result + (dnsOverride == null ? 0 : dnsOverride.hashCode());
        result = 31 * result + this.tuning.hashCode();
        final String primaryTlsName = this.primaryTlsName;
        result = 31 * result + (primaryTlsName == null ? 0 : primaryTlsName.hashCode());
        final String fallbackTlsName = this.fallbackTlsName;
        result = 31 * result + (fallbackTlsName == null ? 0 : fallbackTlsName.hashCode());
        result = 31 * result + this.endpoints.hashCode();
        result = 31 * result + Boolean.hashCode(this.restricted);
        result = 31 * result + (transportSelect == null ? 0 : transportSelect.hashCode());
        result = 31 * result + rudpPorts.hashCode();
        result = 31 * result + Boolean.hashCode(this.cdnws);
        result = 31 * result + this.cdnEndpoints.hashCode();
        result = 31 * result + cdnEdgeIps.hashCode();
        final CdnRoute cdnRoute = this.cdnRoute;
        result = 31 * result + (cdnRoute == null ? 0 : cdnRoute.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints only the hosts, the endpoint count, the username and the proxy host, and the node
        // count only when cdnws is true. The password and all other fields are left out.
        final int size = endpoints.size();
        final String cdnInfo = this.cdnws ? ", cdnws nodes=" + cdnEndpoints.size() : "";
        return "EngineRequest(" + primaryHost + "/" + fallbackHost + ", endpoints=" + size + ", user=" + username + ", proxy=" + proxyHost + cdnInfo + ")";
    }
}
